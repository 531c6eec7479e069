// Stand-in for com.xiaopo.flying.sticker (StickerView, a fork of it; not served): a sticker placed in the view by its matrix and shown within a time range.
package com.xiaopo.flying.sticker

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * The sticker's own box runs from 0,0 to getWidth() x getHeight(); matrix maps it into the view.
 */
abstract class Sticker {

    var stickerId = ""

    /**
     * Shown while the view's currentTime lies in x..y (editor time units).
     */
    var timeRange = Point(0, 0)

    val matrix = Matrix()

    abstract fun getWidth(): Int

    abstract fun getHeight(): Int

    abstract fun draw(canvas: Canvas)

    fun isShownAt(time: Int) = time in timeRange.x..timeRange.y

    fun getCenterPoint() = PointF(getWidth() / 2f, getHeight() / 2f)

    fun getMappedCenterPoint(): PointF {
        val point = floatArrayOf(getWidth() / 2f, getHeight() / 2f)
        matrix.mapPoints(point)
        return PointF(point[0], point[1])
    }

    fun getCurrentScale(): Float {
        val values = FloatArray(9)
        matrix.getValues(values)
        return sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y])
    }

    /**
     * Degrees, in the sense of Matrix.postRotate: postRotate(getCurrentAngle()) on an unrotated
     * matrix gives this rotation back.
     */
    fun getCurrentAngle(): Float {
        val values = FloatArray(9)
        matrix.getValues(values)
        return Math.toDegrees(atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]).toDouble()).toFloat()
    }

    /**
     * The four corners in view pixels: top-left, top-right, bottom-left, bottom-right.
     */
    fun getMappedBoundPoints(): FloatArray {
        val points = floatArrayOf(
            0f, 0f,
            getWidth().toFloat(), 0f,
            0f, getHeight().toFloat(),
            getWidth().toFloat(), getHeight().toFloat()
        )
        matrix.mapPoints(points)
        return points
    }

    fun contains(x: Float, y: Float): Boolean {
        val inverse = Matrix()
        if (!matrix.invert(inverse)) return false
        val point = floatArrayOf(x, y)
        inverse.mapPoints(point)
        return point[0] in 0f..getWidth().toFloat() && point[1] in 0f..getHeight().toFloat()
    }
}
