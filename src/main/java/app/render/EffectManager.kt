package app.render

import android.opengl.GLES20
import android.opengl.Matrix
import app.ShaderUtils
import app.gl.filter.GlFilter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * The layers of one output (the preview surface or the encoder surface). Each layer renders into
 * its own texture, which renderFrame then draws into the bound framebuffer at the layer's size,
 * place and rotation, in the order the layers were added; later layers blend over earlier ones.
 * Every call needs the GL thread that owns the layers.
 */
class EffectManager {

    val filters = ArrayList<GlFilter>()

    /**
     * The output rectangle and ortho space the layers are placed in.
     */
    var orthoCube = CropFilter()

    private var program = 0
    private var positionHandle = 0
    private var texCoordHandle = 0
    private var textureHandle = 0
    private var matrixHandle = 0
    private val projectionMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)

    init {
        program = ShaderUtils.createProgram(
            """
        attribute vec4 aPosition;
        attribute vec4 aTextureCoord;
        varying vec2 vTextureCoord;
        uniform mat4 uMatrix;

        void main() {
            gl_Position = uMatrix * aPosition;
            vTextureCoord = aTextureCoord.xy;
        }""",
            """
        precision mediump float;
        varying vec2 vTextureCoord;
        uniform sampler2D sTexture;
        void main() {
                gl_FragColor = texture2D(sTexture, vTextureCoord);
        }"""
        )
        if (program == 0) {
            throw RuntimeException("Unable to create program")
        }
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord")
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture")
        matrixHandle = GLES20.glGetUniformLocation(program, "uMatrix")
    }

    fun addFilter(filter: GlFilter) {
        filters.add(filter)
    }

    /**
     * Removes and releases every layer with this name.
     */
    fun removeFilter(name: String) {
        val removed = filters.filter { it.name == name }
        filters.removeAll(removed)
        removed.forEach { it.release() }
    }

    fun findFilter(name: String): GlFilter? {
        return filters.find { it.name == name }
    }

    fun release() {
        filters.forEach { it.release() }
        filters.clear()
        GLES20.glDeleteProgram(program)
    }

    /**
     * Draws every layer into the framebuffer bound now (0 = the current EGL surface).
     */
    fun renderFrame() {
        for ((index, filter) in filters.withIndex()) {
            val filterTextureId = filter.renderToTexture()
            val coords = orthoCube.computeCoords(filter.width, filter.height)
            // The layers leave their own framebuffers bound to 0 and their own viewport set.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glViewport(0, 0, orthoCube.rect.width(), orthoCube.rect.height())
            GLES20.glDisable(GLES20.GL_BLEND)
            if (index > 0) {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                GLES20.glEnable(GLES20.GL_BLEND)
            }
            val coordBuffer = ByteBuffer.allocateDirect(coords.size * 4).run {
                order(ByteOrder.nativeOrder())
                asFloatBuffer().apply {
                    put(coords)
                    position(0)
                }
            }
            drawTexture(filterTextureId, coordBuffer, filter.updateModelMatrix())
            GLES20.glDeleteTextures(1, intArrayOf(filterTextureId), 0)
        }
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * Draws a 2D texture on the quad coords (xyz per corner, ortho space of orthoCube), moved by
     * the model matrix, into the bound framebuffer.
     */
    fun drawTexture(textureId: Int, coords: FloatBuffer, matrix: FloatArray) {
        val aspect = orthoCube.aspect
        if (aspect >= 1f) {
            Matrix.orthoM(projectionMatrix, 0, -aspect, aspect, -1f, 1f, -1f, 1f)
        } else {
            Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -1f / aspect, 1f / aspect, -1f, 1f)
        }
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, matrix, 0)

        GLES20.glUseProgram(program)
        // Some layers (the blur) leave another unit active; the sampler reads unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(textureHandle, 0)
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, mvpMatrix, 0)
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, coords)
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, GlFilter.textureBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        coords.rewind()
        GlFilter.textureBuffer.rewind()
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)
    }
}
