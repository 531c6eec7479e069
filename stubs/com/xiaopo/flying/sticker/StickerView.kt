// Stand-in for com.xiaopo.flying.sticker.StickerView (a fork of it; not served): draws stickers, picks one by touch, drags it with one finger and scales/rotates it with two, and reports each operation to the listener.
package com.xiaopo.flying.sticker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Only stickers whose timeRange holds currentTime are drawn and can be touched. A touch that
 * misses them clears the selection and is not consumed.
 */
class StickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface OnStickerOperationListener {
        fun onStickerAdded(sticker: Sticker)
        fun onStickerClicked(sticker: Sticker)
        fun onStickerTouchedDown(sticker: Sticker)
        fun onStickerFlipped(sticker: Sticker)
        fun onStickerDoubleTapped(sticker: Sticker)
        fun onStickerDeleted(sticker: Sticker)

        /**
         * Called on every step of a drag, scale or rotation.
         */
        fun onStickerTransforming(sticker: Sticker)
        fun onStickerDragFinished(sticker: Sticker)
        fun onStickerZoomFinished(sticker: Sticker)
    }

    var onStickerOperationListener: OnStickerOperationListener? = null

    private val stickerList = ArrayList<Sticker>()
    val stickers: List<Sticker>
        get() = stickerList

    var handlingSticker: Sticker? = null

    val currentSticker: Sticker?
        get() = handlingSticker

    var currentTime = 0

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var mode = MODE_NONE
    private var moved = false
    private var downX = 0f
    private var downY = 0f
    private val downMatrix = Matrix()
    private var oldDistance = 0f
    private var oldRotation = 0f
    private var zoomCenter = PointF()
    private var lastClickTime = 0L
    private var lastClickSticker: Sticker? = null

    init {
        setWillNotDraw(false)
    }

    /**
     * Centres the sticker in the view and selects it.
     */
    fun addSticker(sticker: Sticker) {
        sticker.matrix.postTranslate((width - sticker.getWidth()) / 2f, (height - sticker.getHeight()) / 2f)
        stickerList.add(sticker)
        handlingSticker = sticker
        onStickerOperationListener?.onStickerAdded(sticker)
        invalidate()
    }

    fun remove(sticker: Sticker): Boolean {
        if (!stickerList.remove(sticker)) return false
        if (handlingSticker == sticker) handlingSticker = null
        onStickerOperationListener?.onStickerDeleted(sticker)
        invalidate()
        return true
    }

    /**
     * Draws the sticker over all the others.
     */
    fun bringToFront(sticker: Sticker) {
        if (stickerList.remove(sticker)) stickerList.add(sticker)
        invalidate()
    }

    /**
     * Selects the sticker with this id, or nothing.
     */
    fun setCurrentSticker(stickerId: String?) {
        handlingSticker = stickerList.firstOrNull { it.stickerId == stickerId }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        stickerList.filter { it.isShownAt(currentTime) }.forEach { it.draw(canvas) }
        val handling = handlingSticker ?: return
        if (!handling.isShownAt(currentTime)) return
        val p = handling.getMappedBoundPoints()
        canvas.drawLine(p[0], p[1], p[2], p[3], borderPaint)
        canvas.drawLine(p[2], p[3], p[6], p[7], borderPaint)
        canvas.drawLine(p[6], p[7], p[4], p[5], borderPaint)
        canvas.drawLine(p[4], p[5], p[0], p[1], borderPaint)
    }

    private fun findStickerAt(x: Float, y: Float): Sticker? =
        stickerList.lastOrNull { it.isShownAt(currentTime) && it.contains(x, y) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val sticker = findStickerAt(event.x, event.y)
                handlingSticker = sticker
                invalidate()
                if (sticker == null) {
                    mode = MODE_NONE
                    return false
                }
                mode = MODE_DRAG
                moved = false
                downX = event.x
                downY = event.y
                downMatrix.set(sticker.matrix)
                onStickerOperationListener?.onStickerTouchedDown(sticker)
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                val sticker = handlingSticker
                if (sticker != null && event.pointerCount >= 2) {
                    oldDistance = distance(event)
                    oldRotation = rotation(event)
                    zoomCenter = sticker.getMappedCenterPoint()
                    downMatrix.set(sticker.matrix)
                    mode = MODE_ZOOM
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val sticker = handlingSticker ?: return true
                if (mode == MODE_DRAG) {
                    val dx = event.x - downX
                    val dy = event.y - downY
                    // A finger that stays within the touch slop is still a tap.
                    if (!moved && hypot(dx, dy) < touchSlop) return true
                    moved = true
                    sticker.matrix.set(downMatrix)
                    sticker.matrix.postTranslate(dx, dy)
                    onStickerOperationListener?.onStickerTransforming(sticker)
                    invalidate()
                } else if (mode == MODE_ZOOM && event.pointerCount >= 2 && oldDistance > 0f) {
                    moved = true
                    val scale = distance(event) / oldDistance
                    sticker.matrix.set(downMatrix)
                    sticker.matrix.postScale(scale, scale, zoomCenter.x, zoomCenter.y)
                    sticker.matrix.postRotate(rotation(event) - oldRotation, zoomCenter.x, zoomCenter.y)
                    onStickerOperationListener?.onStickerTransforming(sticker)
                    invalidate()
                }
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // The gesture ends with the second finger; the one left does nothing more.
                if (mode == MODE_ZOOM) {
                    handlingSticker?.let { onStickerOperationListener?.onStickerZoomFinished(it) }
                }
                mode = MODE_NONE
            }

            MotionEvent.ACTION_UP -> {
                val sticker = handlingSticker
                if (sticker != null && mode == MODE_DRAG) {
                    if (moved) {
                        onStickerOperationListener?.onStickerDragFinished(sticker)
                    } else {
                        onStickerOperationListener?.onStickerClicked(sticker)
                        val now = event.eventTime
                        if (lastClickSticker == sticker && now - lastClickTime <= ViewConfiguration.getDoubleTapTimeout()) {
                            onStickerOperationListener?.onStickerDoubleTapped(sticker)
                        }
                        lastClickTime = now
                        lastClickSticker = sticker
                    }
                }
                mode = MODE_NONE
            }

            MotionEvent.ACTION_CANCEL -> mode = MODE_NONE
        }
        return true
    }

    private fun distance(event: MotionEvent) =
        hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))

    private fun rotation(event: MotionEvent) = Math.toDegrees(
        atan2((event.getY(0) - event.getY(1)).toDouble(), (event.getX(0) - event.getX(1)).toDouble())
    ).toFloat()

    companion object {
        private const val MODE_NONE = 0
        private const val MODE_DRAG = 1
        private const val MODE_ZOOM = 2
    }
}
