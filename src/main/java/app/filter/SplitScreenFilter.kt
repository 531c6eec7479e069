/*
 * Tiles the input frame into a fixed grid chosen by the Mode passed to the constructor. draw
 * renders the input through the shader into a new width by height texture attached to a temporary
 * framebuffer. It always deletes the input texture and the framebuffer, and returns the new
 * texture id for the caller to own. The Mode's modeValue goes to the shader as the float uniform
 * mode, whose branches compare it with 3.0, 4.0 and 9.0; each enum constant matches one branch.
 */
package app.filter

import android.opengl.GLES20
import app.ShaderUtils
import app.gl.filter.GlFilter.Companion as VertexBuffers

class SplitScreenFilter(val currentMode: Mode) : Filter() {
    /**
     * Mode 3 stacks three horizontal bands that each show the middle third of the source: y 0.1
     * reads 0.433, y 0.5 reads 0.5 and y 0.9 reads 0.567. Mode 4 maps each half of x and y onto
     * the full range (x 0.75 reads 0.5), giving a 2 by 2 grid of whole frames. Mode 9 does the
     * same with thirds, so x 0.5 reads (0.5 - 1/3) * 3 = 0.5. The program is built during
     * construction, so a GL context must be current, and a 0 result makes init throw.
     */
    var program: Int = ShaderUtils.createProgram(
        """
        attribute vec4 aPosition;
        attribute vec4 aTextureCoord;
        varying vec2 vTextureCoord;
        void main() {
            gl_Position = aPosition;
            vTextureCoord = aTextureCoord.xy;
        }""",
        """
        precision mediump float;
        
        varying vec2 vTextureCoord;
        uniform sampler2D sTexture;
        uniform float mode;
        void main() {
           vec2 uv = vTextureCoord.xy;
           if (mode == 3.0) {
             float y;
             // 0.0～0.5 范围内显示0.25～0.75范围的像素
             if (uv.y >= 0.0 && uv.y <= 1.0 / 3.0) {
                 y = uv.y + 1.0 / 3.0;
             } else if (uv.y > 1.0 / 3.0 && uv.y <= 1.0 - 1.0 /3.0) {
                 // 0.5～1.0范围内显示 0.25～0.75范围的像素
                 y = uv.y;
             } else {
                y = uv.y - 1.0 / 3.0;
             }
             
             // 获取纹理像素，用于显示
             gl_FragColor = texture2D(sTexture, vec2(uv.x, y));
           } else if (mode == 4.0) {
             if (uv.x <= 0.5) {
                 uv.x = uv.x * 2.0;
             }else {
                 uv.x = (uv.x - 0.5) * 2.0;
             }
             
             if (uv.y <= 0.5) {
                 uv.y = uv.y * 2.0;
             }else {
                 uv.y = (uv.y - 0.5) * 2.0;
             }
             
             gl_FragColor = texture2D(sTexture, uv);
           } else if (mode == 9.0) {
                if (uv.x <= 1.0 / 3.0) {
                  uv.x = uv.x * 3.0;
                }else if (uv.x <= 2.0 / 3.0) {
                    uv.x = (uv.x - 1.0 / 3.0) * 3.0;
                }else {
                    uv.x = (uv.x - 2.0 / 3.0) * 3.0;
                }
                
                if (uv.y <= 1.0 / 3.0) {
                    uv.y = uv.y * 3.0;
                }else if (uv.y <= 2.0 / 3.0) {
                    uv.y = (uv.y - 1.0 / 3.0) * 3.0;
                }else {
                    uv.y = (uv.y - 2.0 / 3.0) * 3.0;
                }
        
                gl_FragColor = texture2D(sTexture, uv);
           }
        }
        """
    )
    var positionLocation: Int = 0
    var texCoordLocation: Int = 0
    var textureLocation: Int = 0
    var modeLocation: Int = 0

    init {
        if (program == 0) {
            throw RuntimeException("Unable to create program")
        }

        positionLocation = GLES20.glGetAttribLocation(program, "aPosition")
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord")
        textureLocation = GLES20.glGetUniformLocation(program, "sTexture")
        modeLocation = GLES20.glGetUniformLocation(program, "mode")
    }

    override fun draw(textureId: Int, width: Int, height: Int): Int {
        val textures = IntArray(1)
        //创建一个FBO纹理
        GLES20.glGenTextures(1, textures, 0)
        val outputTexture = textures[0]
        if (outputTexture != 0) {
            //绑定FBO纹理
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture)
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST.toFloat()
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_NEAREST.toFloat()
            )
            //设置FBO分配内存大小
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            )
            //解绑
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_NONE)
        }
        //解绑
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_NONE)


        //创建FBO
        val framebuffers = IntArray(1)
        // The framebuffer lives only for this call; the attached output texture survives as the
        // result.
        GLES20.glGenFramebuffers(1, framebuffers, 0)
        //绑定FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0])
        //把纹理附加到FBO
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTexture, 0
        )
        //绑定FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0])

        // The mode is read on every draw. The mode uniform is set after glUseProgram because
        // glUniform writes to the program in use.
        val modeValue = currentMode.modeValue
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(textureLocation, 0)

        GLES20.glUniform1f(modeLocation, modeValue)

        //顶点坐标传递给顶点着色器
        GLES20.glEnableVertexAttribArray(positionLocation)
        // Positions are 3 floats (12 bytes) per vertex and texture coordinates are 2 floats (8
        // bytes), both taken from the shared buffers in GlFilter's companion.
        GLES20.glVertexAttribPointer(
            positionLocation,
            3,
            GLES20.GL_FLOAT,
            false,
            3 * 4,
            VertexBuffers.positionBuffer
        )
        //纹理坐标传递给顶点着色器
        GLES20.glEnableVertexAttribArray(texCoordLocation)
        GLES20.glVertexAttribPointer(
            texCoordLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            2 * 4,
            VertexBuffers.textureBuffer
        )

        // This draws capacity / 3 vertices as a triangle strip. Rewinding afterwards resets the
        // shared buffers' positions to 0 for their next user.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VertexBuffers.positionBuffer.capacity() / 3)
        VertexBuffers.positionBuffer.rewind()
        VertexBuffers.textureBuffer.rewind()

        GLES20.glDisableVertexAttribArray(positionLocation)
        GLES20.glDisableVertexAttribArray(texCoordLocation)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)

        //解绑FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        //删除FBO
        GLES20.glDeleteFramebuffers(1, framebuffers, 0)
        // Unlike LutFilter with no table loaded, this deletes the input unconditionally, so the
        // caller must not use textureId after the call.
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        //返回当前的ID，在当前的基础上
        return outputTexture
    }

    /**
     * The values are small integers, exact in float, so the shader's == comparisons against 3.0,
     * 4.0 and 9.0 match exactly.
     */
    enum class Mode(var modeValue: Float) {
        THREE(3f),
        FOUR(4f),
        NINE(9f)
    }
}
