/*
 * Recolours a frame through a colour lookup table held in a texture. loadLut uploads a Bitmap as
 * that texture and stores its id in lutTexture; until then lutTexture is 0 and draw hands the
 * input id straight back. Once a table is loaded, draw renders the input through the shader into a
 * fresh width by height texture attached to a temporary framebuffer. It then deletes the input
 * texture and the framebuffer and returns the new texture id, which the caller then owns. The
 * shader treats the table as an 8 by 8 grid of squares indexed by blue, with red and green picking
 * the texel inside a square.
 */
package app.filter

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import app.ShaderUtils
import app.gl.filter.GlFilter.Companion as VertexBuffers

class LutFilter : Filter() {
    override var name: String//滤镜名字
    var lutTexture: Int = 0
    /**
     * The program is compiled while the object is constructed, so a GL context must be current on
     * the calling thread; a 0 result makes init throw. In the fragment shader, blue times 63 picks
     * two neighbouring grid squares and fract mixes them. Blue 0.5 gives 31.5, so square 31 (row
     * 3, column 7) and square 32 (row 4, column 0) are mixed half and half. Red and green are
     * inset by half a texel: r = 1.0 in column 7 lands on x = 0.875 + 0.5/512 + 0.123047 =
     * 0.999023, the centre of the last texel column of the 512-wide table that the constants
     * assume.
     */
    var program: Int = ShaderUtils.createProgram(
        """
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = aTextureCoord.xy;
            }
            """,
        """
            precision highp float;
            
            varying vec2 vTextureCoord;
            uniform sampler2D sTexture;
            
            uniform sampler2D lookupTableTexture;

            void main() {
                vec4 textureColor = texture2D(sTexture, vTextureCoord);
                float SquareSize = 63.0 / 512.0;
                float stepSize = 0.0; //0.5 / 512.0;
                
                float blueColor = textureColor.b * 63.0; // 蓝色部分[0, 63] 共64种
                
                vec2 quad1; // 第一个正方形的位置, 假如blueColor=22.5，则y=22/8=2，x=22-8*2=6，即是第2行，第6个正方形；（因为y是纵坐标）
                quad1.y = floor(floor(blueColor) * 0.125);
                quad1.x = floor(blueColor) - (quad1.y * 8.0);
                
                vec2 quad2; // 第二个正方形的位置，同上。注意x、y坐标的计算，还有这里用int值也可以，但是为了效率使用float
//                quad2.y = floor(ceil(blueColor) * 0.125);
                quad2.y = floor(ceil(blueColor) / 7.9999);
                quad2.x = ceil(blueColor) - (quad2.y * 8.0);
                
                vec2 texPos1; // 计算颜色(r,b,g)在第一个正方形中对应位置
                /*
                 quad1是正方形的坐标，每个正方形占纹理大小的1/8，即是0.125，所以quad1.x * 0.125是算出正方形的左下角x坐标
                 stepSize这里设置为0，可以忽略；
                 SquareSize是63/512，一个正方形小格子在整个图片的纹理宽度
                 */
                
//                texPos1.x = (quad1.x * 0.125) + stepSize + (SquareSize * textureColor.r);
//                texPos1.y = (quad1.y * 0.125) + stepSize + (SquareSize * textureColor.g);

    texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);
    texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);
                
                vec2 texPos2; // 同上
//                texPos2.x = (quad2.x * 0.125) + stepSize + (SquareSize * textureColor.r);
//                texPos2.y = (quad2.y * 0.125) + stepSize + (SquareSize * textureColor.g);

    texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);
    texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);

                
                vec4 newColor1 = texture2D(lookupTableTexture, texPos1); // 正方形1的颜色值
                vec4 newColor2 = texture2D(lookupTableTexture, texPos2); // 正方形2的颜色值
                vec4 newColor = mix(newColor1, newColor2, fract(blueColor)); // 根据小数点的部分进行mix 
                gl_FragColor = vec4(newColor.rgb, textureColor.a);
            }
            """
    )
    var positionLocation: Int = 0
    var texCoordLocation: Int = 0
    var textureLocation: Int = 0
    var lookupTableLocation: Int = 0

    init {
        if (program == 0) {
            throw RuntimeException("Unable to create program")
        }

        Log.d("LutFilter", "Created program $program LutFilter")
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition")
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord")
        textureLocation = GLES20.glGetUniformLocation(program, "sTexture")
        lookupTableLocation = GLES20.glGetUniformLocation(program, "lookupTableTexture");

        name = "LUT_Filter"
    }

    /**
     * 用查找表把输入纹理绘制到新的FBO纹理，返回新纹理的ID；未加载查找表时原样返回输入纹理
     */
    override fun draw(textureId: Int, width: Int, height: Int): Int {
        // This stays the input id when no table is loaded, so the caller gets back the same
        // texture it passed in, undeleted.
        var inputTexture = textureId
        if (lutTexture != 0) {
            val textures = IntArray(1)
            //创建一个FBO纹理
            GLES20.glGenTextures(1, textures, 0)
            val outputTexture = textures[0]
            if (outputTexture != 0) {
                //绑定FBO纹理
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture)
                // Clamp and nearest filtering are stored with the output texture and apply
                // wherever the returned id is later sampled.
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
            // A fresh framebuffer is made on each call; it exists only for this draw and is
            // deleted before returning, while the texture attached to it survives as the result.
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

            GLES20.glUseProgram(program)
            // The frame goes on unit 0 and the table on unit 1, matching the sampler values 0 and
            // 1 set right after each bind.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glUniform1i(textureLocation, 0)

            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture)
            GLES20.glUniform1i(lookupTableLocation, 1);

            //顶点坐标传递给顶点着色器
            GLES20.glEnableVertexAttribArray(positionLocation)
            // Both attribute arrays come from the shared buffers in GlFilter's companion: 3 floats
            // (12 bytes) per position and 2 floats (8 bytes) per texture coordinate.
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

            // The vertex count is the position buffer's float capacity divided by 3, one vertex
            // per xyz triple. Rewinding both shared buffers afterwards leaves their positions at 0
            // for the next reader.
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
            // The input texture is deleted here, so after a filtered draw the caller must use only
            // the returned id.
            GLES20.glDeleteTextures(1, intArrayOf(inputTexture), 0)
            //返回当前的ID，在当前的基础上
            inputTexture = outputTexture
        }
        return inputTexture
    }

    override fun release() {
        GLES20.glDeleteTextures(1, intArrayOf(lutTexture), 0)
    }

     /**
      * This replaces the table. The previous lookup texture is deleted first; id 0, before any
      * load, is ignored by glDeleteTextures. The bitmap is then uploaded as a new texture, and its
      * id goes into lutTexture only after the upload. Clamp to edge keeps samples near the grid
      * border from wrapping to the opposite side.
      */
     fun loadLut(bitmap:Bitmap) {
        GLES20.glDeleteTextures(1, intArrayOf(lutTexture), 0)
        val textures = IntArray(1)
        //创建查找表纹理
        GLES20.glGenTextures(1, textures, 0)
        var textureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST.toFloat()
        );
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR.toFloat()
        );
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE
        );
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE
        );

        // GLUtils takes the format and type from the bitmap itself; the bitmap is not recycled
        // here, so the caller keeps it.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0/* level */, bitmap, 0/* border */)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_NONE);
        lutTexture = textureId;
    }
}
