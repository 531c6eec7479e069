/*
 * Paints a blurred, optionally rounded box behind its first child, draws the children, then an
 * optional outline on top. The box and outline follow contentRect, which onLayout copies from the
 * first child's bounds. The padding set in init leaves room for the blur around that child.
 * Colours, blur, padding, rounding and outline come from XML attributes. With a null attrs the
 * init block is skipped, so the paints and padding keep their defaults.
 */
package com.brinelin.vidLight.ui.view

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import app.media.AppUtils
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.R

/**
 * easy shadow layout
 */
class ShadowBoxLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // shadow params
    private var fillColor: Int =
        AppUtils.getColorCompat(context.resources, R.color.white_alpha_69_percent)
    private var blurRadius = 1F
    private var shadowPadding = 1F
    private var contentRect = RectF()

    private var strokeEnabled = false
    private var rounded = false
    private var strokeColor = Color.WHITE
    private var strokeWidth = 1F


    init {
        attrs?.let {
            // The numbers are positions in R.styleable.ShadowBoxLayout, so reordering that
            // attribute list changes what each index reads.
            val typedArray = context.obtainStyledAttributes(it, R.styleable.ShadowBoxLayout)
            fillColor = typedArray.getColor(
                0,
                Color.parseColor("#99333333")
            )
            blurRadius =
                typedArray.getDimension(4, 1F)
            shadowPadding =
                typedArray.getDimension(3, 1F)
            strokeEnabled =
                typedArray.getBoolean(2, true)
            rounded = typedArray.getBoolean(1, false)
            strokeColor = typedArray.getColor(5, Color.WHITE)
            strokeWidth = typedArray.getDimension(
                6,
                SizeUtils.dp2px(1F).toFloat()
            )
            // BlurMaskFilter needs a radius above zero.
            if (blurRadius <= 0) {
                blurRadius = 1F
            }
            typedArray.recycle()

            fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = fillColor
                style = Paint.Style.FILL
                isAntiAlias = true
            }

            strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = strokeColor
                style = Paint.Style.STROKE
                strokeWidth = this@ShadowBoxLayout.strokeWidth
                isAntiAlias = true
            }

            setWillNotDraw(false)
            // Equal padding on all sides shifts the child inward, which leaves room for the blur
            // outside its bounds.
            val padding = shadowPadding.toInt()
            setPadding(padding, padding, padding, padding)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // SOLID keeps the shape fully opaque inside and blurs only outward, which makes the
        // shadow.
        fillPaint.maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID)
        if (rounded)
            // The corner radius reuses blurRadius.
            canvas.drawRoundRect(contentRect, blurRadius, blurRadius, fillPaint)
        else
            canvas.drawRect(contentRect, fillPaint)
        // Children are drawn between the fill and the outline, so the outline lies over them.
        super.dispatchDraw(canvas)

        if (!strokeEnabled) return

        if (rounded)
            canvas.drawRoundRect(contentRect, blurRadius, blurRadius, strokePaint)
        else
            canvas.drawRect(contentRect, strokePaint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (childCount == 0) return
        // Only the first child sets the box. With no children contentRect keeps its last value,
        // which starts empty.
        val child = getChildAt(0)
        contentRect.set(
            child.x,
            child.y,
            child.x + child.width,
            child.y + child.height
        )
    }
}
