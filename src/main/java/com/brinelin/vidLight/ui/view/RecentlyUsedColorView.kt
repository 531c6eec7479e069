/*
 * Draws a row of recently used colours as circles on black and reports the colour whose circle is
 * touched. onSizeChanged works out the radius and gaps from the view size, onDraw places circle i
 * at i times the pitch (one diameter plus one gap) plus a radius, and onTouchEvent turns a press
 * back into an index with the same pitch. The colours come from usedColorList, and taps go to
 * selectUsedColorListener.
 */
package com.brinelin.vidLight.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.media.AppUtils
import java.util.LinkedList

class RecentlyUsedColorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs) {

    private var viewWidth = 0
    private var viewHeight = 0
    private var centerY = 0F
    private var circleX = 0F
    private var radius = 0F
    private var spacing = 0F

    var selectUsedColorListener :((Int) -> Unit)? = null

    private val colorPaint = Paint()
    private val outlinePaint = Paint()

    /**
     * Colours in display order. Index 0 is drawn leftmost, and a tap returns the entry at the
     * tapped index.
     */
    var usedColorList = LinkedList<Int>()

    init {
        colorPaint.style = Paint.Style.FILL
        colorPaint.isAntiAlias = true
        colorPaint.isDither = true

        outlinePaint.style = Paint.Style.FILL
        outlinePaint.isAntiAlias = true
        outlinePaint.isDither = true
        outlinePaint.color = Color.WHITE
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            it.drawColor(Color.BLACK)
            it.save()
            centerY = viewHeight / 2F
            for (index in 0 until usedColorList.size) {
                colorPaint.color = usedColorList[index]
                circleX = index * 2 * radius + index * spacing + radius
                // The white disc is drawn first and the colour disc 1dp smaller on top, which
                // leaves a 1dp white ring around each colour.
                it.drawCircle(circleX, centerY, radius, outlinePaint)
                it.drawCircle(circleX, centerY, radius - AppUtils.dp2px(1, context), colorPaint)
            }
            it.restore()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // Under a wrap-content height the view is 26dp tall. Any other mode keeps the size that
        // super.onMeasure chose.
        if (heightMode == MeasureSpec.AT_MOST)
            setMeasuredDimension(widthSize, AppUtils.dp2px(26, context).toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewHeight = h
        viewWidth = w
        radius = h / 2F
        // Makes room for exactly eight circles, with 16 radii of diameters and 7 gaps. For w=300
        // and h=26: radius 13, spacing (300−208)/7 ≈ 13.14, pitch ≈ 39.14.
        spacing = ((viewWidth - radius * 16) / 7F)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?:return true
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Same pitch as onDraw. With the numbers above, x=50 gives index 1, and the hit range
            // runs from 39 to 65, one circle width. A tap in the gap after a circle falls outside
            // it and is ignored.
            val selectIndex = (event.x/(2F * radius + spacing)).toInt()
            if (selectIndex > usedColorList.size - 1) {
                return true
            }
            val startX = (selectIndex * (2F * radius + spacing)).toInt()
            val endX = (2F * radius + selectIndex * (2F * radius + spacing)).toInt()
            if ((startX .. endX ).contains(event.x.toInt()))
                selectUsedColorListener?.invoke(usedColorList[selectIndex])
        }
        // Every event is consumed, but only ACTION_DOWN can pick a colour.
        return true
    }
}
