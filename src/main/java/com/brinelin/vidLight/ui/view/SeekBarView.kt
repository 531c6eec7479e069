/*
 * Range selector drawn as a bordered track with a handle bitmap at each end and waveform bars
 * between them. onSizeChanged must run before the view is usable: it scales the handles to the
 * view height, resets the selection to the full track and builds the bar heights. A press on a
 * handle starts a drag, each move shifts that handle through moveHandle, which clamps it and
 * reports both ends as fractions of the track, and release or cancel ends the drag through
 * SeekListener.
 */
package com.brinelin.vidLight.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import app.media.AppUtils
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.R
import kotlin.random.Random

class SeekBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?
) : View(context, attrs) {

    private val borderPaint = Paint()
    private val bitmapPaint = Paint()
    private val maskPaint = Paint()
    private val wavePaint = Paint()
    /**
     * Decoded at natural size and replaced in onSizeChanged with copies scaled to the view height.
     * Their widths then bound the handle positions and the touch areas.
     */
    private var leftBitmap =
        BitmapFactory.decodeResource(resources, R.drawable.ic_audio_cutter_left)
    private var rightBitmap =
        BitmapFactory.decodeResource(resources, R.drawable.ic_audio_cutter_right)
    /**
     * leftPosition is the right edge of the left handle and rightPosition the left edge of the
     * right handle. The selection is the span between them, in view pixels.
     */
    internal var rightPosition = 0F
    internal var leftPosition = 0F
    internal var viewWidth = 0
    private val trackRect = RectF()
    private val progressRect = RectF()
    private val barRect = RectF()
    var waveHeightList: List<Int> = listOf()
    private var waveStart = 0F

    //波形图属性
    private var barGap = 12 //距离
    private var barWidth = 6 //条形宽度
    private val strokeWidth = SizeUtils.dp2px(1F).toFloat() //边框大小

    internal var handleWidth = 0F
    /**
     * Starts at 1 so the rate divisions cannot divide by zero before layout.
     */
    private var trackLength = 1F
    private var selectedLength = 1F

    internal var lastX = -1F
    internal var lastY = -1F
    private var side: HandleSide? = null

    private var seekListener: SeekListener? = null

    init {
        borderPaint.isAntiAlias = true
        borderPaint.isDither = true
        borderPaint.color = Color.WHITE
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = strokeWidth

        bitmapPaint.isAntiAlias = true

        maskPaint.isAntiAlias = true
        maskPaint.color = AppUtils.getColorCompat(context.resources, R.color.model_window_tint_color)

        wavePaint.isAntiAlias = true
        wavePaint.color = AppUtils.getColorCompat(resources, android.R.color.white)
    }

    /**
     * Clamps the handle between its outer limit and the other handle, so the handles may meet but
     * never cross, then redraws.
     */
    private fun moveHandle(isLeft: Boolean, offset: Float) {
        if (isLeft) {
            leftPosition += offset
            if (leftPosition < leftBitmap.width) {
                leftPosition = leftBitmap.width.toFloat()
            } else if (leftPosition >= rightPosition) {
                leftPosition = rightPosition
            }
        } else {
            rightPosition += offset
            if (rightPosition > width - rightBitmap.width) {
                rightPosition = width.toFloat() - rightBitmap.width
            } else if (rightPosition <= leftPosition) {
                rightPosition = leftPosition
            }
        }
        selectedLength = rightPosition - leftPosition
        progressRect.set(leftPosition, 0F, rightPosition, height.toFloat())
       // Rates run from 0 to 1. With w=1000 and handleWidth=40, trackLength is 920, and a left
       // handle at 270 reports (270−40)/920 = 0.25.
       seekListener?.onRateChanged((leftPosition - handleWidth) / trackLength, (rightPosition - handleWidth) / trackLength)
        Log.d("SeekBarView", "onChanged: rate：${selectedLength / trackLength}")
        invalidate()
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            it.drawRect(trackRect, maskPaint)
            it.drawRect(
                trackRect.left + strokeWidth / 2,
                trackRect.top + strokeWidth / 2,
                trackRect.right - strokeWidth / 2,
                trackRect.bottom - strokeWidth / 2,
                borderPaint
            )
            // The left handle is drawn left of leftPosition and the right one from rightPosition,
            // so both sit outside the selected span.
            it.drawBitmap(leftBitmap, (leftPosition - leftBitmap.width), 0F, bitmapPaint)
            it.drawBitmap(rightBitmap, rightPosition, 0F, bitmapPaint)
            waveHeightList.forEachIndexed { index, height ->
                val startX = index * (barGap + barWidth) + waveStart
                // Only bars that lie wholly between the handles are drawn.
                if (startX > leftPosition && startX + barWidth < rightPosition) {
                    // The lambda's height is the bar height and shadows View.height, hence
                    // this.height. The bar is centred vertically.
                    val top = (this.height - height) / 2F
                    barRect.set(startX, top, startX + barWidth, this.height - top)
                    it.drawRoundRect(barRect, 4F, 4F, wavePaint)
                }
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keeps the handle bitmap's aspect ratio at the new height.
        val factor = h.toFloat() / leftBitmap.height
        handleWidth = factor * leftBitmap.width
        leftBitmap = Bitmap.createScaledBitmap(
            leftBitmap, handleWidth.toInt(), h, false
        )

        rightBitmap = Bitmap.createScaledBitmap(
            rightBitmap, handleWidth.toInt(), h, false
        )

        // Every size change resets the selection to the whole track.
        trackRect.set(0 + handleWidth, 0F, w - handleWidth, h.toFloat())
        progressRect.set(trackRect)
        trackLength = w - handleWidth * 2
        selectedLength = trackLength

        leftPosition = handleWidth
        rightPosition = w - handleWidth

        viewWidth = w

        waveStart =  handleWidth

        val tempList = ArrayList<Int>()
        for (i in 0..200) {
            // Random.nextInt needs its lower bound below its upper one, so the view must be taller
            // than 20px. Heights fall in 10 until h−10.
            tempList.add(Random.nextInt(10, h - 10))
        }
        waveHeightList = tempList

        // Example: w=1000 and handleWidth=40 give (1000−128−6)/18 ≈ 48 bars.
        val lineCount = ((w - (waveStart + 24) * 2 - barWidth) / (barWidth + barGap)).toInt()
        Log.d("SeekBarView", "line count: $lineCount")

        // Keeps every sample-th height: 201 / 23 = 8 keeps indices 0, 8, …, 200, which is 26 bars.
        // Both divisors are at least 1: room for no bar counts as one, and room for over 201 bars
        // keeps every height.
        val sample = maxOf(1, waveHeightList.size / maxOf(1, lineCount))
        Log.d("SeekBarView", "sample: $sample")
        val subList = ArrayList<Int>()
        waveHeightList.forEachIndexed { index, i ->
            if (index % sample == 0) {
                subList.add(i)
            }
        }
        waveHeightList = subList
        Log.d("SeekBarView", "waveHeightList size: ${waveHeightList.size}")
    }

    enum class HandleSide {
        LEFT, RIGHT
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                Log.d("SeekBarView", "current: lastX=$lastX, lastY=$lastY")
                // The left handle is hit when x lies within leftBitmap.width to the left of
                // leftPosition. The right handle is hit just right of rightPosition.
                if (leftPosition - lastX > 0 && (leftPosition - lastX) <= leftBitmap.width) {
                    side = HandleSide.LEFT
                    seekListener?.onDragStart()
                } else if (lastX - rightPosition > 0 && (lastX - rightPosition) < rightBitmap.width) {
                    side = HandleSide.RIGHT
                    seekListener?.onDragStart()
                } else {
                    side = null
                }
                // Returning false for a miss means this view gets no more events from that
                // gesture.
                return side != null
            }
            MotionEvent.ACTION_MOVE -> {
                // The offset is measured from the previous event, so each move adds only the new
                // distance.
                val offsetX = event.x - lastX
                val offsetY = event.y - lastY
                Log.d("SeekBarView", "offset: offsetX=$lastX, offsetY=$lastY")
                when (side) {
                    HandleSide.LEFT -> moveHandle(true, offsetX)
                    HandleSide.RIGHT -> moveHandle(false, offsetX)
                    null -> return super.onTouchEvent(event)
                }
                lastX = event.x
                lastY = event.y
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                side = null
                // This is reached only after a press that hit a handle, so onDragEnd always
                // follows an onDragStart, also when a parent takes the gesture over.
                seekListener?.onDragEnd()
                return true
            }

        }
        return super.onTouchEvent(event)
    }

    interface SeekListener {
        fun onRateChanged(left: Float,right: Float)
        fun onDragStart()
        fun onDragEnd()
    }

    fun setOnSeekBarChangeListener(listener: SeekListener) {
        this.seekListener = listener
    }
}
