package app.render

import android.graphics.Rect

/**
 * The output rectangle of a pipeline and its ortho space: x runs over [-aspect, aspect] and y over
 * [-1, 1] when the rectangle is landscape or square; a portrait rectangle swaps the roles, with x
 * over [-1, 1] and y over [-1 / aspect, 1 / aspect]. VideoRender.scalePoint works in this space.
 */
class CropFilter {

    private var bounds = Rect()

    val rect: Rect
        get() = bounds

    /**
     * Width over height of rect; 1 until a non-empty rectangle is set.
     */
    var aspect = 1f
        private set

    fun setRect(rect: Rect) {
        bounds = rect
        if (rect.width() > 0 && rect.height() > 0) {
            aspect = rect.width().toFloat() / rect.height()
        }
    }

    /**
     * The xyz corners (bottom-left, bottom-right, top-left, top-right) of a width x height pixel
     * quad centred in the ortho space. On a 1920x1080 rect a 960x540 quad spans x [-0.889, 0.889]
     * and y [-0.5, 0.5].
     */
    fun computeCoords(width: Int, height: Int): FloatArray {
        // Ortho units per pixel: the short side of rect spans 2 units.
        val unit = if (aspect >= 1f) 2f / rect.height() else 2f / rect.width()
        val halfWidth = width * unit / 2f
        val halfHeight = height * unit / 2f
        return floatArrayOf(
            -halfWidth, -halfHeight, 0f,
            halfWidth, -halfHeight, 0f,
            -halfWidth, halfHeight, 0f,
            halfWidth, halfHeight, 0f
        )
    }
}
