/*
 * Draws an external OES video frame into a new texture sized to the video's aspect ratio inside
 * width x height, applying textureMatrix to the texture coordinates. It then hands that texture to
 * a GaussianBlurFilter, whose result is returned. setVideoSize stores the video dimensions for
 * both this class and the blur filter, and setAspectRatio computes cropped texture coordinates
 * from them for the blur filter. The program is compiled in init, so construction needs a current
 * GL context.
 */
package app.gl.filter

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Size
import app.gallery.AspectRatio
import app.ShaderUtils
import app.filter.GaussianBlurFilter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class VideoFilter : GlFilter() {

    /**
     * Second pass of renderToTexture; its size and coordBuffer are set by setVideoSize and
     * setAspectRatio.
     */
    val cropper = GaussianBlurFilter()

    private var program:Int = 0
    private var positionHandle = 0
    private var textureHandle = 0
    private var texCoordHandle = 0
    private var matrixHandle = 0
    private lateinit var videoSize:Size
    private lateinit var coordsBuffer: FloatBuffer
    /**
     * Multiplier on width and height for the output size; init sets it to 1, so the output starts
     * at width x height before the aspect adjustment.
     */
    private var scaleFactor: Float = 0f
    init {
        coordsBuffer = FloatArray(0).run coords@{
            ByteBuffer.allocateDirect(size * 4).run {
                order(ByteOrder.nativeOrder())
                asFloatBuffer().apply {
                    put(this@coords)
                    position(0)
                }
            }
        }
        // Until setVideoSize runs, the aspect ratio is 1.
        videoSize = Size(720, 720)
        scaleFactor = 1.0f
        // The fragment shader samples through samplerExternalOES, which needs the
        // GL_OES_EGL_image_external extension, and the vertex shader multiplies each texture
        // coordinate by uTextureMatrix.
        program = ShaderUtils.createProgram(
            """
        attribute vec4 aPosition;
        attribute vec4 aTextureCoord;
        varying vec2 vTextureCoord;
        uniform mat4 uTextureMatrix;

        void main() {
            gl_Position = aPosition;
            vTextureCoord = (uTextureMatrix*aTextureCoord).xy;
        }""",

            """#extension GL_OES_EGL_image_external : require
        precision mediump float;
        varying vec2 vTextureCoord;
        uniform samplerExternalOES sTexture;
        void main() {
                gl_FragColor =  texture2D(sTexture, vTextureCoord);
        }"""
        )
        if (program == 0) {
            throw RuntimeException("Unable to create program")
        }

        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture")
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord")
        matrixHandle = GLES20.glGetUniformLocation(program, "uTextureMatrix")
    }

    /**
     * Deletes textureId via the base class, then the shader program and the blur filter's
     * resources.
     */
    override fun release() {
        super.release()
        GLES20.glDeleteProgram(program)
        cropper.release()
    }

    override fun renderToTexture(): Int {

        var videoWidth = (width * scaleFactor).toInt()
        var videoHeight = (height * scaleFactor).toInt()
        // Shrink one side so the output matches the video's aspect ratio.
        if (getAspectRatio() > width.toFloat() / height.toFloat()) {
            videoHeight = (videoWidth / getAspectRatio()).toInt()
        } else if (getAspectRatio() < width.toFloat() / height.toFloat()) {
            videoWidth = (videoHeight * getAspectRatio()).toInt()
        }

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
                fbt, 0, GLES20.GL_RGBA, videoWidth, videoHeight, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null
            )
            // Don't forget to unbind the texture.
            GLES20.glBindTexture(fbt, 0)
        }

        val fbt2 = GLES20.GL_TEXTURE_2D
        GLES20.glBindTexture(fbt2, 0)

        val frameBuffers = IntArray(1)
        GLES20.glGenFramebuffers(1, frameBuffers, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0])
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0, fbt2, destTextureId, 0
        )
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0])
        // The viewport matches the possibly smaller target, so the quad fills the whole videoWidth
        // x videoHeight texture.
        GLES20.glViewport(0, 0, videoWidth, videoHeight)

        // Clear the color buffer with opaque black.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        GLES20.glDisable(GLES20.GL_BLEND)
        //1、使用程序
        GLES20.glUseProgram(program)
        //2、设置参数
        //(1) 激活纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)

        //(2) 绑定纹理ID
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)

        //(3) 片段着色器
        GLES20.glUniform1i(textureHandle, 0)

        //顶点坐标赋值
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle,3, GLES20.GL_FLOAT,false, 12,
            coordsBuffer)
        //纹理坐标赋值
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // textureMatrix is identity unless the caller sets it; it transforms the quad's 0..1
        // coordinates before the video texture is sampled.
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, textureMatrix, 0);
        GLES20.glVertexAttribPointer(texCoordHandle,2, GLES20.GL_FLOAT,false, 8,
            GlFilter.textureBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        coordsBuffer.rewind();
        GlFilter.textureBuffer.rewind();
        //3、处理收尾工作
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
        GLES20.glBindTexture(fbt, 0)
        GLES20.glUseProgram(0)

        // The blur filter draws at half the output size, e.g. 540 x 960 for 1080 x 1920, and its
        // texture id is what renderToTexture returns.
        val id = cropper.draw(
            destTextureId,
            this.width / 2, this.height / 2
        )


        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glDeleteFramebuffers(1, frameBuffers, 0)
        return id
    }

    /**
     * Width over height of videoSize, e.g. 1280 x 720 gives about 1.778.
     */
    fun getAspectRatio():Float {
        return videoSize.width.toFloat() / videoSize.height.toFloat()
    }

    /**
     * Crops the blur filter's texture coordinates to the centered region of the video that has the
     * requested ratio. The video size is read from cropper.size, so setVideoSize should run first.
     */
    fun setAspectRatio(value: AspectRatio) {
        val videoWidth = cropper.size.width.toFloat()
        val videoHeight = cropper.size.height.toFloat()
        val videoAspectRatio = videoWidth/videoHeight
        val newAspectRatio = value.ratio

        val deltaY:Float
        val deltaX:Float
        // Example: a 1920 x 1080 video with ratio 1.0 gives deltaX = (1920 - 1080) / 2 / 1920 =
        // 0.21875, so x spans 0.21875..0.78125, the centered 1080-pixel column. A ratio of 0 also
        // lands here, with deltaX 0.5.
        if (videoAspectRatio >= newAspectRatio) {
            deltaX = (videoWidth - (newAspectRatio*videoHeight))/2/videoWidth
            deltaY = 1f
        } else {
            // Example: a 1080 x 1920 video with ratio 1.0 gives deltaY = (1920 - 1080) / 2 / 1920
            // = 0.21875, keeping the centered 1080 rows.
            deltaY = (videoHeight - videoWidth/newAspectRatio)/2/videoHeight
            deltaX = 1f
        }

        // Four u, v pairs in the same corner order as positionBuffer.
        val vertices =
            if (videoAspectRatio >= newAspectRatio) floatArrayOf(
                // Cropped texture coordinates
                deltaX, 0f,
                (1 - deltaX), 0f,
                deltaX, 1f,
                (1 - deltaX), 1f
            ) else floatArrayOf(
                // Cropped texture coordinates
                0f, deltaY,
                1f, deltaY,
                0f, 1 - deltaY,
                1f, 1 - deltaY
            )
        coordsBuffer= ByteBuffer.allocateDirect(vertices.size * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().apply {
                put(vertices)
                position(0)
            }
        }
        // The blur filter keeps this cropped buffer; reassigning coordsBuffer afterwards does not
        // affect it.
        cropper.coordBuffer = coordsBuffer

        val originVideoSize = videoSize
        var deltaWidth = 0
        var deltaHeight = 0

        if (value.ratio != 0f) {
            if (originVideoSize.width.toFloat() / originVideoSize.height.toFloat() > value.ratio) {
                deltaWidth =
                    ((value.ratio * originVideoSize.height.toFloat()).toInt() - originVideoSize.width) / 2
                deltaWidth -= ((deltaWidth * 2f) * 0.8).toInt()
            } else if (originVideoSize.width.toFloat() / originVideoSize.height.toFloat() < value.ratio) {
                deltaHeight =
                    (((1 / value.ratio) * originVideoSize.width.toFloat()).toInt() - originVideoSize.height) / 2
                deltaHeight -= ((deltaHeight * 2f) * 0.8).toInt()
            }
        }
        // renderToTexture then draws with the shared full-screen quad positions.
        coordsBuffer = GlFilter.positionBuffer
    }


    /**
     * Keeps cropper.size and videoSize equal, so getAspectRatio and setAspectRatio work from the
     * same dimensions.
     */
    fun setVideoSize(value: Size) {
        cropper.size = value
        videoSize = value
    }

}
