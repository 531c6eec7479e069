/*
 * Shows a video trim bar: a strip of frame bitmaps between two cursor handles, with a white
 * pointer line marking a playback position. Positions are kept in pixels. The handles use view
 * coordinates, while the pointer and frames use strip coordinates that start one cursor width from
 * the left. Each pixel-to-time conversion divides by trimmerBarWidth and multiplies by durationMs.
 * trimmerBarWidth and the right handle's start come from onSizeChanged, so these conversions rely
 * on it having run. Handle drags report the range through onTrimChanged, pointer drags report a
 * time through onPointerChanged, and onTrimFinished closes a drag.
 */
package com.brinelin.vidLight.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import app.media.contextOf
import app.media.getColorCompat
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.R

class CutoutDurationView(context: Context, attrs: AttributeSet?) :
    View(context, attrs) {

    private var leftHandleX = 0f // 左侧手柄的位置
    private var rightHandleX = 0f // 右侧手柄的位置
    private var pointerX = 0f // 指针的位置
    private var isDraggingLeft = false // 是否正在拖拽左侧手柄
    private var isDraggingRight = false // 是否正在拖拽右侧手柄
    private var isDraggingPointer = false // 是否正在拖拽指针

    private var viewWidth = 0 // View的宽度
    private var viewHeight = 0 // View的高度

    /**
     * Duration in ms. At 3000 or less all touches are ignored, and a handle move that would leave
     * 3000 ms or less selected is undone.
     */
    var durationMs = 0L // 当前视频的时长
    /**
     * Strip width: the view width minus both cursor widths. With viewWidth 1080 and cursorWidth 40
     * it is 1000 px.
     */
    var trimmerBarWidth = 0
        private set

    /**
     * Frame height: the cursor height less one border width above and one below, so frames fit
     * inside the border.
     */
    var trimmerBarHeight = 0 // 剪辑条的高度
        private set

    // 绘制相关的变量
    private val maskPaint = Paint() // 绘制遮罩的画笔
    private val framePaint = Paint() // 绘制帧的画笔
    private val borderPaint = Paint() // 边框画笔
    private val pointerPaint = Paint() // 指针的画笔

    /**
     * cursorWidth is also the offset between view and strip coordinates.
     */
    private val cursorWidth = contextOf().resources.getDimensionPixelSize(R.dimen.qb_px_40) // 游标的宽度
    private val cursorHeight = contextOf().resources.getDimensionPixelSize(R.dimen.qb_px_44) // 游标的高度

    private val leftCursorBitmap: Bitmap = ContextCompat.getDrawable(context, R.drawable.ic_left_cursor)!!
        .toBitmap(
            cursorWidth,
            cursorHeight
        ) // 左侧游标的Bitmap
    private val rightCursorBitmap: Bitmap = ContextCompat.getDrawable(context, R.drawable.ic_right_cursor)!!
        .toBitmap(
            cursorWidth,
            cursorHeight
        ) // 右侧游标的Bitmap

    private var borderWidth = 0 // 边框线的宽度
    /**
     * Half of verticalOffset is added above the cursors and frames, and onMeasure adds the whole
     * of it to the preferred height.
     */
    private var verticalOffset = 0

    init {
        // 在构造函数中初始化变量
        borderWidth = SizeUtils.dp2px(2f) // 设置边框线的宽度
        verticalOffset = SizeUtils.dp2px(8f)
        framePaint.apply {
            isDither = true
            isAntiAlias = true
        }
        // 设置遮罩画笔的颜色和样式
        maskPaint.apply {
            color = context.resources.getColorCompat(R.color.qb_color18)
            style = Paint.Style.FILL
            isAntiAlias = true
            isDither = true
        }

        // 设置边框画笔的颜色和样式
        borderPaint.apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = borderWidth.toFloat()
            isAntiAlias = true
            isDither = true
        }

        pointerPaint.apply {
            isDither = true
            isAntiAlias = true
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = SizeUtils.dp2px(2f).toFloat()
        }
    }


    /**
     * Drawn in this order so the cursors cover the frame edges and the pointer line is on top.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        if (canvas == null) {
            return
        }
        drawFrames(canvas)
        drawCursor(canvas)
        drawPointerLine(canvas)
    }

    // 绘制帧
    private fun drawFrames(canvas: Canvas) {
        // 准备绘制边框线
        canvas.save()
        // The border spans from leftHandleX to rightHandleX − cursorWidth in strip coordinates,
        // which is from the left cursor's right edge to the right cursor's left edge. It is inset
        // half a stroke top and bottom, so the stroke's outer edges meet the cursors' top and
        // bottom.
        canvas.translate(cursorWidth - borderWidth + borderWidth / 2f, verticalOffset / 2f)
        canvas.drawRect(
            leftHandleX,
            borderWidth / 2f,
            rightHandleX - cursorWidth,
            cursorHeight - borderWidth / 2f,
            borderPaint
        )
        canvas.restore()

        // 绘制帧的背景图像
        canvas.save()
        // Frames start just below the top border line, at verticalOffset/2 + borderWidth. At
        // height trimmerBarHeight they end just above the bottom line.
        canvas.translate(cursorWidth.toFloat(), borderWidth.toFloat() + verticalOffset / 2f)

        val frameListSize = frameList.size
        for (i in 0 until frameListSize) {
            val p = frameList[i]
            // Each frame gets a slot as wide as its own bitmap, with the right end capped at
            // trimmerBarWidth. With 120 px frames and a 1000 px strip, frame 8 is squeezed into
            // 960..1000.
            val width = if ((i + 1f) * p.width > trimmerBarWidth) {
                trimmerBarWidth.toFloat()
            } else {
                (i + 1f) * p.width
            }
            canvas.drawBitmap(
                frameList[i],
                Rect(0, 0, frameList[i].width, frameList[i].height),
                RectF((i * p.width).toFloat(), 0f, width, trimmerBarHeight.toFloat()),
                framePaint
            )
        }

        // Shades the strip left of leftHandleX, and from rightHandleX to the strip end at
        // viewWidth − 2·cursorWidth.
        canvas.drawRect(0f, 0f, leftHandleX, trimmerBarHeight.toFloat(), maskPaint)
        canvas.drawRect(rightHandleX, 0f, viewWidth - cursorWidth * 2f, trimmerBarHeight.toFloat(), maskPaint)
        canvas.restore()
    }

    // 绘制游标
    private fun drawCursor(canvas: Canvas) {
        // 绘制左侧游标
        canvas.save()
        canvas.translate(0f, verticalOffset / 2f)
        canvas.drawBitmap(
            leftCursorBitmap,
            Rect(0, 0, leftCursorBitmap.width, leftCursorBitmap.height),
            RectF(leftHandleX, 0f, cursorWidth.toFloat() + leftHandleX, cursorHeight.toFloat()),
            framePaint
        )
        // 绘制右侧游标
        canvas.drawBitmap(
            rightCursorBitmap,
            Rect(0, 0, rightCursorBitmap.width, rightCursorBitmap.height),
            RectF(rightHandleX, 0f, cursorWidth.toFloat() + rightHandleX, cursorHeight.toFloat()),
            framePaint
        )
        canvas.restore()
    }

    // 绘制指针线
    private fun drawPointerLine(canvas: Canvas) {
        // The pointer is hidden while a handle is dragged, and otherwise spans the full view
        // height.
        if (!isDraggingLeft && !isDraggingRight) {
            canvas.save()
            canvas.translate(cursorWidth.toFloat(), 0f)
            canvas.drawLine(pointerX, 0f, pointerX, viewHeight.toFloat(), pointerPaint)
            canvas.restore()
        }
    }

    // 测量View的大小
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        val viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // When neither mode is AT_MOST, the size set by super.onMeasure stays. An AT_MOST width
        // falls back to two cursor widths, which leaves a zero-width strip.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            // 如果宽度和高度都是AT_MOST，设置默认宽度和高度
            setMeasuredDimension(cursorWidth * 2, cursorHeight + verticalOffset)
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // 如果宽度是AT_MOST，则将宽度设为默认宽度
            setMeasuredDimension(cursorWidth * 2, viewHeight)
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // 如果高度是AT_MOST，则将高度设为默认高度
            setMeasuredDimension(viewWidth, cursorHeight + verticalOffset)
        }
    }

    // 视图尺寸改变时的回调
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 当View的尺寸改变时，更新剪辑条的高度和位置

        this@CutoutDurationView.viewHeight = h
        this@CutoutDurationView.viewWidth = w

        this@CutoutDurationView.trimmerBarWidth = viewWidth - cursorWidth * 2

        this@CutoutDurationView.trimmerBarHeight = cursorHeight - borderWidth * 2

        // Puts the pointer at the strip start and the right handle at its far position, which maps
        // to durationMs. leftHandleX keeps its earlier value.
        this@CutoutDurationView.pointerX = 0f
        this@CutoutDurationView.rightHandleX = (viewWidth - cursorWidth).toFloat()
    }

    /**
     * Frame bitmaps, filled by callers and drawn left to right in list order.
     */
    val frameList = arrayListOf<Bitmap>()

    // 触摸事件处理
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (durationMs <= 3 * 1000) {
            return true
        }
        if (event == null) {
            return true
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // 当触摸按下时，检查触摸点位置是否触摸到左侧手柄、右侧手柄或指针，并设置相应的拖拽状态
                val touchPosition = event.x.toInt()

                // Hit tests run left handle, then right handle, then pointer, so where zones
                // overlap the earlier one wins. The pointer zone is ±10 px around its view x,
                // pointerX + cursorWidth.
                if (touchPosition in leftHandleX.toInt()..(leftHandleX + cursorWidth).toInt()) {
                    isDraggingLeft = true
                } else if (touchPosition in rightHandleX.toInt()..(rightHandleX + cursorWidth).toInt()) {
                    isDraggingRight = true
                } else if (touchPosition in (pointerX - 10f + cursorWidth).toInt()..(pointerX + 10f + cursorWidth).toInt()) {
                    isDraggingPointer = true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // 当触摸移动时，更新相应手柄或指针的位置
                if (isDraggingLeft) {
                    val temp = leftHandleX
                    // Centres the handle under the finger. cursorWidth / 2 is integer division.
                    leftHandleX = event.x - cursorWidth / 2

                    // Selected time is the gap between the handles' inner edges. With a 1000 px
                    // strip, 10000 ms and the right handle at 1040, moving the left handle to 741
                    // gives (1040 − 741 − 40) / 1000 · 10000 = 2590 ms, so the move is undone.
                    // This check runs before the edge clamps.
                    if (((rightHandleX - leftHandleX - cursorWidth) / trimmerBarWidth) * durationMs <= 3 * 1000f) {
                        leftHandleX = temp
                    }

                    // 左边界检测和碰撞检测
                    if (leftHandleX <= 0) {
                        leftHandleX = 0f
                    }
                    if (leftHandleX + cursorWidth >= rightHandleX) {
                        leftHandleX = rightHandleX - cursorWidth
                    }
                }

                if (isDraggingRight) {
                    val temp = rightHandleX
                    rightHandleX = event.x - cursorWidth / 2

                    if (((rightHandleX - leftHandleX - cursorWidth) / trimmerBarWidth) * durationMs <= 3 * 1000f) {
                        rightHandleX = temp
                        // Unlike the left branch, a rejected right move returns at once, so no
                        // pointer snap, redraw or onTrimChanged follows.
                        return true
                    }

                    // 右边界检测和碰撞检测
                    if (rightHandleX < leftHandleX + cursorWidth) {
                        rightHandleX = leftHandleX + cursorWidth
                    }
                    if (rightHandleX + cursorWidth >= viewWidth) {
                        rightHandleX = (viewWidth - cursorWidth).toFloat()
                    }
                }

                if (isDraggingPointer) {
                    // Converts the touch to strip coordinates, then keeps the pointer between the
                    // selection's start and end.
                    pointerX = event.x - cursorWidth

                    if (pointerX <= leftHandleX) {
                        pointerX = leftHandleX
                    }

                    if (pointerX >= rightHandleX - cursorWidth) {
                        pointerX = rightHandleX - cursorWidth
                    }

                    // Reports pixels as ms: pointerX 250 on a 1000 px strip of a 10000 ms clip is
                    // 2500 ms.
                    trimmerListener?.onPointerChanged(pointerX / trimmerBarWidth * durationMs)
                    invalidate()
                }

                if (isDraggingRight || isDraggingLeft) {
                    // Maps the handles' inner edges to time. With the handles at 0 and 1040 as
                    // above, they give 0 and 10000 ms.
                    val startPosition = (leftHandleX / trimmerBarWidth) * durationMs
                    val endPosition = ((rightHandleX - cursorWidth) / trimmerBarWidth) * durationMs

                    // A pointer left at or beyond either end of the new range is snapped to that
                    // end before the listener hears of the change.
                    if (pointerX <= leftHandleX) {
                        setPointerLocation(startPosition)
                    }

                    if (pointerX >= rightHandleX - cursorWidth) {
                        setPointerLocation(endPosition)
                    }

                    // 通知监听器发生拖拽
                    invalidate()
                    // The two flags tell the listener which handle moved.
                    trimmerListener?.onTrimChanged(startPosition, endPosition, isDraggingLeft, isDraggingRight)
                }

            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 当触摸抬起或取消时，重置拖拽状态，并通知监听器拖拽结束
                if (isDraggingLeft || isDraggingRight || isDraggingPointer) {
                    // Fires only if something was being dragged, and all drag flags are cleared
                    // afterwards.
                    trimmerListener?.onTrimFinished()
                }
                isDraggingLeft = false
                isDraggingPointer = false
                isDraggingRight = false

            }
        }
        return true
    }

    private var trimmerListener: OnTrimmerListener? = null

    fun setOnTrimmerListener(listener: OnTrimmerListener) {
        trimmerListener = listener
    }

    // 设置指针位置
    fun setPointerLocation(position: Float) {
        // Inverse of the drag mapping: 2500 ms of 10000 on a 1000 px strip puts the pointer at
        // 250.
        pointerX = trimmerBarWidth * (position / durationMs)
        invalidate()
    }

    interface OnTrimmerListener {
        fun onTrimChanged(startPosition: Float, endPosition: Float, isDraggingLeft: Boolean, isDraggingRight: Boolean)
        fun onPointerChanged(position: Float)
        fun onTrimFinished()
    }
}
