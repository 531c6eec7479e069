/*
 * Draws a row of 21 colour swatches inside a white rounded border, with a round thumb over the
 * selected one, and turns horizontal touches into a selection. onMeasure derives the swatch size,
 * thumb radius and preferred height from the width. onDraw places swatches and thumb from
 * currentColorIndex, and onTouchEvent maps x back to an index. A gesture calls startTracking on
 * press, onColorChanged on each move and on release, and stopTracking on release or cancel.
 * selectColor sets the selection from code without calling the listener.
 */
package com.brinelin.vidLight.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.media.AppUtils.dp2px as dimen
import com.brinelin.vidLight.R
import kotlin.math.pow
import kotlin.math.sqrt

class ColorPaletteView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint()
    private var viewWidth = 0
    private var viewHeight = 0
    private var itemWidth = 0F
    private var circleRadius = 0.0
    private var thumbCenterX = 0F
    private var centerY: Float = 0F
    private var horizontalPadding: Float = 0F

    var onColorChangeListener: OnColorChangeListener? = null

    private val colorList = arrayListOf<Int>(
        context.resources.getColor(R.color.colorClor29),
        context.resources.getColor(R.color.colorClor30),
        context.resources.getColor(R.color.colorClor36),
        context.resources.getColor(R.color.colorClor37),
        context.resources.getColor(R.color.colorClor38),
        context.resources.getColor(R.color.colorClor18),
        context.resources.getColor(R.color.colorClor12),

        context.resources.getColor(R.color.colorClor8),
        context.resources.getColor(R.color.colorClor6),
        context.resources.getColor(R.color.colorClor26),
        context.resources.getColor(R.color.colorClor34),
        context.resources.getColor(R.color.colorClor33),
        context.resources.getColor(R.color.colorClor11),
        context.resources.getColor(R.color.colorClor3),
        context.resources.getColor(R.color.colorClor14),
        context.resources.getColor(R.color.colorClor27),
        context.resources.getColor(R.color.colorClor0),
        context.resources.getColor(R.color.colorClor28),
        context.resources.getColor(R.color.colorClor19),
        context.resources.getColor(R.color.colorClor20),
        context.resources.getColor(R.color.colorClor1),
    )

    /**
     * Starts at the middle entry: 21 / 2 gives index 10.
     */
    private var currentColorIndex = colorList.size / 2

    var currentColor: Int = colorList[currentColorIndex]
        private set

    init {
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.isDither = true
    }

    /**
     * Colours not in the list are ignored. For a colour listed more than once, indexOf picks its
     * first position.
     */
    fun selectColor(color: Int) {
        if (!colorList.contains(color)) {
            return
        }
        currentColor = color
        currentColorIndex = colorList.indexOf(color)
        invalidate()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }

        // The thumb sits at the centre of its swatch: index 10 with itemWidth 50 gives x 525.
        thumbCenterX = currentColorIndex * itemWidth + itemWidth / 2
        centerY = viewHeight / 2F

        canvas.save()
        // Swatches are shifted right by the padding plus one dimen unit, the border's stroke
        // width, and down by one unit, so they sit inside the border drawn next.
        canvas.translate(horizontalPadding + dimen(1, context), dimen(1, context).toFloat())

        paint.style = Paint.Style.FILL
        for (i in colorList.indices) {
            paint.color = colorList[i]
            // Each swatch is a square of side itemWidth centred on centerY.
            canvas.drawRect(
                i * itemWidth,
                centerY - itemWidth / 2,
                (i + 1) * itemWidth,
                centerY + itemWidth / 2,
                paint
            )
        }

        canvas.restore()

        canvas.save()
        canvas.translate(horizontalPadding, 0F)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dimen(1, context)
        paint.color = Color.WHITE
        // The border runs from half a stroke inside the left edge to viewWidth minus half a stroke
        // minus both paddings, because the canvas is already shifted by one padding.
        canvas.drawRoundRect(
            RectF(dimen(1, context) / 2F, centerY - itemWidth / 2 + dimen(1, context) / 2F, viewWidth - dimen(1, context) / 2F - 2 * horizontalPadding, centerY + itemWidth / 2 + 1.5F * dimen(1, context)),
            dimen(2, context),
            dimen(2, context),
            paint
        )
        canvas.restore()
        canvas.save()

        canvas.translate(horizontalPadding + dimen(1, context), dimen(1, context).toFloat())

        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL

        // This white circle is one unit larger than the coloured circle painted over it, which
        // leaves a one-unit white ring around the thumb.
        canvas.drawCircle(
            thumbCenterX,
            centerY,
            (circleRadius + dimen(1, context)).toFloat(),
            paint
        )

        paint.color = colorList[currentColorIndex]
        canvas.drawCircle(thumbCenterX, centerY, circleRadius.toFloat(), paint)

        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure sets the default size first, and that size is replaced only when the
        // height mode is AT_MOST.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        viewWidth = widthSize

        horizontalPadding = dimen(4, context) // 添加水平填充

        // 计算每个颜色小矩形的宽度
        itemWidth =
            (viewWidth - dimen(1, context) * 2 - 2 * horizontalPadding) / colorList.size // 2 for left and right stroke border // 考虑填充
        // The radius is half the swatch diagonal, itemWidth·√2/2, so the thumb circle passes
        // through the swatch corners. With viewWidth 1080, one unit 3 and padding 12, itemWidth is
        // (1080 − 6 − 24) / 21 = 50 and the radius is about 35.4.
        circleRadius = sqrt(2.0 * itemWidth.toDouble().pow(2)) / 2

        // The height leaves room for the thumb diameter plus six units. In that example 70.7 + 18
        // truncates to 88.
        viewHeight = (circleRadius * 2 + dimen(1, context) * 6).toInt()

        if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(viewWidth, viewHeight)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return true
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                onColorChangeListener?.startTracking()
            }
            MotionEvent.ACTION_MOVE -> {
                // Index is x, less the swatches' offset (padding plus dimen(1)), over itemWidth,
                // truncated, then clamped to 0..size-1. With itemWidth 50 and no offset, x 230
                // selects index 4.
                currentColorIndex = ((event.x - horizontalPadding - dimen(1, context)) / itemWidth).toInt()
                if (currentColorIndex > colorList.size - 1) {
                    currentColorIndex = colorList.size - 1
                }
                if (currentColorIndex < 0) {
                    currentColorIndex = 0
                }
                invalidate()

                // currentColor is updated before the listener call, so a listener reading it back
                // from the view gets the new colour.
                currentColor = colorList[currentColorIndex]
                onColorChangeListener?.onColorChanged(colorList[currentColorIndex])
            }
            // A cancelled gesture ends tracking without a color.
            MotionEvent.ACTION_CANCEL -> onColorChangeListener?.stopTracking()
            // stopTracking runs before the final onColorChanged, so the listener gets the release
            // colour after tracking has ended.
            MotionEvent.ACTION_UP -> {
                onColorChangeListener?.stopTracking()
                currentColorIndex = ((event.x - horizontalPadding - dimen(1, context)) / itemWidth).toInt()
                if (currentColorIndex > colorList.size - 1) {
                    currentColorIndex = colorList.size - 1
                }
                if (currentColorIndex < 0) {
                    currentColorIndex = 0
                }
                invalidate()

                currentColor = colorList[currentColorIndex]
                onColorChangeListener?.onColorChanged(colorList[currentColorIndex])
            }
        }
        // Every event is consumed, a null one included, so the view keeps the whole gesture.
        return true
    }


    interface OnColorChangeListener {
        fun startTracking()
        fun stopTracking()
        fun onColorChanged(color: Int)
    }

}
