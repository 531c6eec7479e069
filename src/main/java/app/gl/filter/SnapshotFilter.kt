/*
 * Copies a regular 2D texture into a new width x height texture through an offscreen framebuffer,
 * drawing with flipped texture coordinates so the copy is mirrored vertically, then reads the
 * framebuffer's pixels back into a Bitmap. The shader program is compiled at construction, so the
 * object must be created on a thread with a current GL context. renderToTexture returns the new
 * texture id, and the caller owns that texture.
 */
package app.gl.filter

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import app.ShaderUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SnapshotFilter : GlFilter() {

    private var program:Int = 0
    private var positionHandle = 0
    private var textureHandle = 0
    private var texCoordHandle = 0

    init {
        // The vertex shader passes positions through unchanged, and the fragment shader samples
        // sTexture at the interpolated coordinate.
        program = ShaderUtils.createProgram(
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
        void main() {
                gl_FragColor =  texture2D(sTexture, vTextureCoord);
        }"""
        )
        // A program id of 0 is treated as failure, and construction throws.
        if (program == 0) {
            throw RuntimeException("Unable to create program")
        }

        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture")
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord")
    }

    override fun renderToTexture(): Int {
        GLES20.glViewport(0, 0, width, height)
        val outTextures = IntArray(1)
        var destTextureId = 0
        // Use color buffer to hold data.
        val fbt = GLES20.GL_TEXTURE_2D
        GLES20.glGenTextures(1, outTextures, 0)
        destTextureId = outTextures[0]
        if (destTextureId != 0) {
            // Bind texture if the texture has been created.
            GLES20.glBindTexture(fbt, destTextureId)
            // Set default parameters.
            GLES20.glTexParameteri(fbt, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(fbt, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameterf(fbt, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
            GLES20.glTexParameterf(fbt, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST.toFloat())
            // Specify texture.
            GLES20.glTexImage2D(
                fbt, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null
            )
            // Don't forget to unbind the texture.
            GLES20.glBindTexture(fbt, 0)
        }

        val fbt2 = GLES20.GL_TEXTURE_2D
        GLES20.glBindTexture(fbt2, 0)

        val frameBuffers = IntArray(1)
        GLES20.glGenFramebuffers(1, frameBuffers, 0)
        // The new texture becomes the color attachment, so the draw below renders into it instead
        // of the screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0])
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0, fbt2, destTextureId, 0
        )
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0])
        // Clear the color buffer with transparency.
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // Blending is off, so the drawn pixels replace the cleared transparent ones instead of
        // mixing with them.
        GLES20.glDisable(GLES20.GL_BLEND)
        //1、使用程序
        GLES20.glUseProgram(program)
        //2、设置参数
        //(1) 激活纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)

        //(2) 绑定纹理ID
        GLES20.glBindTexture(fbt2, textureId)

        //(3) 片段着色器
        GLES20.glUniform1i(textureHandle, 0)

        //顶点坐标赋值
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Stride 12 is three 4-byte floats per vertex; the missing w of aPosition defaults to 1.
        GLES20.glVertexAttribPointer(positionHandle,3, GLES20.GL_FLOAT,false, 12,
            GlFilter.positionBuffer)
        //纹理坐标赋值
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // Stride 8 is two floats per vertex; the flipped coordinates make the bottom of the output
        // sample v = 1 of the input.
        GLES20.glVertexAttribPointer(texCoordHandle,2, GLES20.GL_FLOAT,false, 8,
            GlFilter.flippedTextureBuffer)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // The buffers are shared by all filters, so their positions go back to 0 for the next
        // user.
        GlFilter.positionBuffer.rewind();
        GlFilter.flippedTextureBuffer.rewind();
        //3、处理收尾工作
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
        GLES20.glBindTexture(fbt2, 0)
        GLES20.glUseProgram(0)
        // Four bytes per RGBA pixel, e.g. 720 x 1280 needs 3,686,400 bytes.
        val pixelBuffer = ByteBuffer.allocateDirect(
            this.width * this.height
                    * 4
        )
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN)
        pixelBuffer.rewind()
        // Reads from the framebuffer that is still bound, so this must come before the unbind
        // below.
        GLES20.glReadPixels(0, 0, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer)
        val bitmap:Bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        pixelBuffer.rewind()
        // Rewound so the copy into the bitmap starts from the first pixel.
        bitmap.copyPixelsFromBuffer(pixelBuffer)

        val matrix = Matrix()
        matrix.postScale(1f, -1f, 0.5f, 0.5f)
        Bitmap.createBitmap(bitmap, 0 , 0, bitmap.width, bitmap.height, matrix, true)

        // unbind fbt
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // Delete the framebuffer.
        GLES20.glDeleteFramebuffers(1, frameBuffers, 0)
        // The framebuffer is deleted, but the texture it wrote stays valid and is returned.
        return destTextureId
    }
}
