/*
 * Base for the GL render passes: it holds the input texture id, output size, texture matrix and 2D
 * transform state that callers set before renderToTexture, plus shared direct buffers describing a
 * full-screen quad. Subclasses implement renderToTexture to return the id of a texture holding
 * their result, and bindNewTarget offers the texture and framebuffer setup they share. Both
 * matrices start as identity, and the static buffers are reused by every filter, so users rewind
 * them after drawing.
 */
package app.gl.filter

import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder

abstract class GlFilter {

    /**
     * Draws the current input and returns the id of the texture that holds the result.
     */
    abstract fun renderToTexture(): Int

    /**
     * Input texture id; release deletes this texture.
     */
    var textureId = 0

    var translateX = 0f
    var translateY = 0f
    var scale = 1f
    var rotation = 0f

    protected lateinit var modelMatrix: FloatArray
    lateinit var textureMatrix: FloatArray

    var name = ""

    var width = 0
    var height = 0

    init {
        modelMatrix = FloatArray(16)
        textureMatrix = FloatArray(16)
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.setIdentityM(textureMatrix, 0)
    }

    open fun release() {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
    }

    /**
     * Rebuilds modelMatrix as translate, then scale, then rotate, so a vertex is first rotated by
     * rotation degrees about z, then scaled in x and y, then translated. The z scale of 0 flattens
     * z to 0, and the same array is returned on each call.
     */
    fun updateModelMatrix(): FloatArray {
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.translateM(modelMatrix, 0, translateX, translateY, 0f)
        Matrix.scaleM(
            modelMatrix,
            0, scale,
            scale,
            0f
        )
        Matrix.rotateM(modelMatrix, 0, rotation, 0f, 0f, 1f)
        return modelMatrix
    }

    /**
     * Creates a width x height RGBA texture sampled with [textureFilter], attaches it to a new
     * framebuffer left bound in frameBuffers[0], and clears it to transparent over the full viewport.
     * The caller unbinds and deletes the framebuffer and owns the returned texture.
     */
    protected fun bindNewTarget(frameBuffers: IntArray, textureFilter: Int): Int {
        val outTextures = IntArray(1)
        GLES20.glGenTextures(1, outTextures, 0)
        val destTextureId = outTextures[0]
        // If no texture name was generated, setup is skipped and texture 0 is attached to the
        // framebuffer below.
        if (destTextureId != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, destTextureId)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, textureFilter.toFloat())
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, textureFilter.toFloat())
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null
            )
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }
        GLES20.glGenFramebuffers(1, frameBuffers, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0])
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, destTextureId, 0
        )
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        return destTextureId
    }

    companion object {
        @JvmField
        val positionBuffer = FloatArray(12).run coords@{
            this[0] = -1f
            this[1] = -1f
            this[2] = 0f
            this[3] = 1f
            this[4] = -1f
            this[5] = 0f
            this[6] = -1f
            this[7] = 1f
            this[8] = 0f
            this[9] = 1f
            this[10] = 1f
            this[11] = 0f
            // GL reads attribute data from native memory, so the values go into a direct buffer in
            // native byte order; position is reset to 0 because put leaves it at the end.
            ByteBuffer.allocateDirect(size * 4).run {
                order(ByteOrder.nativeOrder())
                asFloatBuffer().apply {
                    put(this@coords)
                    position(0)
                }
            }
        }

        @JvmField
        val textureBuffer = FloatArray(8).run coords@{
            this[0] = 0f
            this[1] = 0f
            this[2] = 1f
            this[3] = 0f
            this[4] = 0f
            this[5] = 1f
            this[6] = 1f
            this[7] = 1f
            ByteBuffer.allocateDirect(8 * 4).run {
                order(ByteOrder.nativeOrder())
                asFloatBuffer().apply {
                    put(this@coords)
                    position(0)
                }
            }
        }

        @JvmField
        val flippedTextureBuffer = FloatArray(8).run coords@{
            this[0] = 0f
            this[1] = 1f
            this[2] = 1f
            this[3] = 1f
            this[4] = 0f
            this[5] = 0f
            this[6] = 1f
            this[7] = 0f
            ByteBuffer.allocateDirect(8 * 4).run {
                order(ByteOrder.nativeOrder())
                asFloatBuffer().apply {
                    put(this@coords)
                    position(0)
                }
            }
        }
    }
}
