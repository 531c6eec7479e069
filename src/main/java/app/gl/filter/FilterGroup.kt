package app.gl.filter

import android.opengl.GLES11Ext
import android.opengl.GLES20
import app.ShaderUtils
import app.filter.BreathingZoomFilter
import app.filter.ChromaOffsetFilter
import app.filter.Filter
import app.filter.DynamicFilterGroup
import app.filter.GhostFilter
import app.filter.JitterFilter
import app.filter.PulseFilter
import app.filter.PulseZoomFilter
import app.filter.ShakeFilter
import app.filter.TimeFadeFilter
import app.filter.VignetteEffect
import app.filter.WaveFilter
import app.filter.WobbleFilter

/**
 * Draws the external OES textureId into a width x height texture. It then runs filters in list
 * order, then at most one timeline filter chosen by timeMs.
 */
class FilterGroup : GlFilter() {

    /**
     * Milliseconds. Time-driven filters receive seconds, e.g. 2500 becomes 2.5.
     */
    var timeMs = 0

    var timeline = DynamicFilterGroup()
    val filters = ArrayList<Filter>()
    private var program: Int = 0
    private var positionHandle = 0
    private var textureHandle = 0
    private var texCoordHandle = 0
    private var matrixHandle = 0

    init {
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
     * Clearing filterModels keeps a repeated release from releasing the same timeline filters
     * again.
     */
    override fun release() {
        super.release()
        filters.forEach { it.release() }
        timeline.filterModels.forEach {
            it.filter.release()
        }
        timeline.filterModels.clear()
    }

    override fun renderToTexture(): Int {
        val width = width
        val height = height

        val outTextures = IntArray(1)
        var destTextureId: Int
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

        val fracHandleArr = IntArray(1)
        GLES20.glGenFramebuffers(1, fracHandleArr, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fracHandleArr[0])
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0, fbt2, destTextureId, 0
        )
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fracHandleArr[0])
        // The viewport covers the full output, matching the texture allocated above.
        GLES20.glViewport(0, 0, this.width, height)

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
            GlFilter.positionBuffer)
        //纹理坐标赋值
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, textureMatrix, 0);
        GLES20.glVertexAttribPointer(texCoordHandle,2, GLES20.GL_FLOAT,false, 8,
            GlFilter.textureBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GlFilter.positionBuffer.rewind();
        GlFilter.textureBuffer.rewind();
        //3、处理收尾工作
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
        GLES20.glBindTexture(fbt, 0)
        GLES20.glUseProgram(0)

        var input = destTextureId
        // Each filter's output texture feeds the next. With an empty list, input stays
        // destTextureId.
        input = filters.fold(input) { acc, item ->
            item.draw(acc, width, height)
        }
        val currentTimeMs = timeMs
        // Only one timeline filter is drawn per frame, even when several ranges overlap.
        var keepFilter: Filter? = null
        if (timeline.filterModels.isNotEmpty()) {
            // The last added model whose range covers the current time wins.
            for (model in timeline.filterModels.reversed()) {
                if (model.range.contains(currentTimeMs)) {
                    keepFilter = model.filter
                    break
                }
            }
            // When no range contains the current time, no extra pass is drawn.
            keepFilter?.let {
                if (it is GhostFilter) {
                    it.timeValue = currentTimeMs.toFloat() / 1000
                } else if (it is ChromaOffsetFilter) {
                    it.time = currentTimeMs.toFloat() / 1000
                } else if (it is TimeFadeFilter) {
                    it.time = currentTimeMs.toFloat() / 1000
                } else if (it is PulseFilter) {
                    it.timeValue = currentTimeMs.toFloat() / 1000
                } else if (it is BreathingZoomFilter) {
                    it.time = currentTimeMs.toFloat() / 1000
                } else if (it is WobbleFilter) {
                    it.time = currentTimeMs.toFloat() / 1000
                } else if (it is PulseZoomFilter) {
                    it.strength = currentTimeMs.toFloat() / 1000
                } else if (it is ShakeFilter) {
                    it.timeValue = currentTimeMs.toFloat() / 1000
                } else if (it is JitterFilter) {
                    it.timeValue = currentTimeMs.toFloat() / 1000
                } else if (it is WaveFilter) {
                    it.time = currentTimeMs.toFloat() / 1000
                } else if (it is VignetteEffect) {
                    it.timeValue = currentTimeMs.toFloat() / 1000
                }
                input = it.draw(input, width, height)
            }
        }
        // Deleting the framebuffer leaves destTextureId alive, since the filters used it as input.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glDeleteFramebuffers(1, fracHandleArr, 0)
        // This is the last filter's output, or destTextureId when no filter ran.
        return input
    }
}
