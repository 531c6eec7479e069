package app.gl.filter

import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Base for one GL render pass: renderToTexture draws textureId into a new texture and returns that
 * texture's id.
 */
abstract class GlFilter {

    abstract fun renderToTexture(): Int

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

    /**
     * glDeleteTextures ignores the name 0, so this is harmless when no texture was ever assigned.
     */
    open fun release() {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
    }

    /**
     * Each call post-multiplies, so vertices are rotated first, then scaled, then translated. The
     * z scale of 0 flattens depth.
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
            // GL reads this memory outside the JVM heap, so it must be direct and in native order.
            // position(0) makes GL start reading at the first vertex.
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
