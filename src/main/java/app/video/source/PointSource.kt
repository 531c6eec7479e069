/*
 * Wraps one GL texture id. clear deletes that texture through GLES20, and equality and hashing use
 * only the id, so two wrappers of the same id are equal.
 */
package app.video.source

import android.opengl.GLES20

class PointSource(
    var textureId: Int = 0
): Clearable {
    override fun clear() {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is PointSource) return false

        if(textureId != other.textureId) return false

        return true
    }

    override fun hashCode(): Int {
        return textureId
    }

    override fun toString(): String {
        return "PointSource(pointTextureId=$textureId)"
    }

}
