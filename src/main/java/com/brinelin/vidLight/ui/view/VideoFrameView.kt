/*
 * Draws a horizontal strip of video frame bitmaps with colored time-range overlays and a white
 * playhead line, and lets the user drag that line. Times are integer units from 0 to totalDuration
 * and map linearly onto x pixels across the view width, while position holds the playhead in
 * pixels. Callers fill covers, and on each draw later entries claim their time units first in
 * drawArray, so earlier entries only fill the gaps. Set totalDuration before seekTo and drawing,
 * since it sizes drawArray and a zero duration makes seekTo do nothing.
 */
package com.brinelin.vidLight.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.blankj.utilcode.util.SizeUtils
import java.util.Stack
import kotlin.math.abs

class VideoFrameView(context: Context, attrs: AttributeSet?) : View(context, attrs, 0) {
    companion object{
        /**
         * Fixed palette of seven colors for callers to pick cover colors from; drawing reads only
         * each CoverModel's own color.
         */
        val colors= arrayListOf(
            Color.parseColor("#CC8D3AFF"),
            Color.parseColor("#CCFCFF3A"),
            Color.parseColor("#CCFF3A3A"),
            Color.parseColor("#CC3AFF9A"),
            Color.parseColor("#CCFFB43A"),
            Color.parseColor("#CCFF3AF7"),
            Color.parseColor("#CC3AFFF7")
        )
    }
    /**
     * Receives the playhead time, converted from the touch x, whenever a touch moves the line.
     */
    var onPositionChanged: ((Int) -> Unit)? = null
    /**
     * Playhead x in pixels, not a time.
     */
    var position = 0f
    private var dragging = false
    var totalDuration = 0
    set(value) {
        // One slot per time unit including the end time itself, so index totalDuration is valid; a
        // new setting discards all earlier coverage marks.
        drawArray = ByteArray(value+1){0}
        field = value
    }
    var onPressed: (() -> Unit)? = null
    var framePadding = SizeUtils.dp2px(6f).toFloat()
    val frames = ArrayList<Bitmap>()
    private val linePaint = Paint()
    private val framePaint = Paint()
    private val coverPaint = Paint()
    //每个时间点是否已被覆盖绘制
    var drawArray = byteArrayOf()
    /**
     * Toggling redraws at once through the setter's invalidate.
     */
    var drawCover = true
    set(value) {
        field = value
        invalidate()
    }
    /**
     * While true, seekTo stretches the last cover to the sought time; any touch event clears it.
     */
    var rangeSelected = false
    init {
        linePaint.isAntiAlias = true
        linePaint.color = Color.WHITE
        linePaint.strokeWidth = SizeUtils.dp2px(2f).toFloat()
        framePaint.isAntiAlias = true
        coverPaint.isAntiAlias = true
    }
    fun seekTo(time: Int){
        if (totalDuration==0) return
        // Example: time 15000 of 60000 on a 1000 px wide view puts the line at x 250.
        position = (time.toFloat() / totalDuration) * width.toFloat()
        if (rangeSelected&&covers.isNotEmpty()){
            // Keeps the cover's start and moves its end to time; the same IntRange goes to the top
            // of rangeStack, which must not be empty here or peek throws EmptyStackException.
            val range = IntRange(covers.last().range.first,time)
            covers.last().range = range
            rangeStack.peek().range = range
        }
        invalidate()
    }
    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        frames.forEachIndexed { index, frame ->
            canvas?.drawBitmap(frame,null, RectF(index*frame.width.toFloat(),framePadding,frame.width*(index.toFloat()+1),height-framePadding),framePaint)
        }
        //绘制截取覆盖
        if (drawCover){
            // Coverage is rebuilt from scratch on every draw.
            for (i in drawArray.indices){
                drawArray[i] = 0
            }
            // start and end bound the segment being collected; they live outside the cover loop
            // and reset after each drawn segment.
            var start = -1
            var end = -1
            // Walking back from the last cover lets newer covers claim units first. Example with
            // duration 10, A 0..5 then B 3..8: B draws 3..8, then A draws only 0..2 and stops at
            // the occupied 3.
            for (i in covers.size-1 downTo 0){
                coverPaint.color = covers[i].color
                val range = covers[i].range
                for(j in range.first..range.last){
                    //绘制非独占进度
                    if (j<0||j>=drawArray.size) continue
                    // A free unit opens a segment only when none is open; occupied units never do.
                    if (drawArray[j]==0.toByte()&&start==-1){
                        start = j
                    }
                    if (start!=-1){
                        //前方被占用了
                        if (drawArray[j] == 1.toByte()) {
                            // The segment closes just before the first unit a newer cover already
                            // owns.
                            end = j - 1
                        }else if (drawArray[j] == 0.toByte()&&j == covers[i].range.last){
                            end = j
                        }
                        //绘制并重置起止点
                        if (end != -1){
                            // Unit indices scale to x as index / totalDuration * width.
                            canvas?.drawRect(start.toFloat()/totalDuration*width,
                                framePadding,
                                end.toFloat()/totalDuration*width,height-framePadding,coverPaint)
                            for (k in start..end){
                                drawArray[k] = 1
                            }
                            start = -1
                            end = -1
                        }
                    }
                }
                //独占进度
                if (start == range.first&&end==-1){
                    canvas?.drawRect(start.toFloat()/totalDuration*width,
                        framePadding,
                        range.last.toFloat()/totalDuration*width,height-framePadding,coverPaint)
                    for (k in range.first..range.last){
                        if (k<0||k>=drawArray.size) continue
                        drawArray[k] = 1
                    }
                    start = -1
                    end = -1
                }
            }
        }
        // Drawn last so the playhead stays above frames and covers.
        canvas?.drawLine(position,0f,position,height.toFloat(),linePaint)
    }
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        event?.apply {
            rangeSelected = false
            val x = this.x
            val y = this.y
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    onPressed?.invoke()
                    // The line jumps to the touch first, so the 20 px grab test passes whenever x
                    // is inside the view; outside it, the old position is compared.
                    updatePosition(x)
                    if (abs(x - position) <= 20 && y <= height) {
                        dragging = true
                        // Claiming ACTION_DOWN is what makes the following ACTION_MOVE events
                        // reach this view.
                        return true
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    if (dragging) {
                        updatePosition(x)
                        return true
                    }
                }

                MotionEvent.ACTION_UP -> {
                    dragging = false
                }
            }
        }

        // Events not consumed above fall back to the default View handling.
        return super.onTouchEvent(event)
    }

    fun updatePosition(value: Float) {
        // Touches outside 0 until width are ignored, which also keeps the reported time below
        // totalDuration.
        if (value<0||value>=width) return
        position = value
        // Pixel to time, truncated: x 250 on a 1000 px view with duration 60000 reports 15000.
        onPositionChanged?.invoke((value / width * totalDuration).toInt())
        invalidate()
    }

    ///构造数据部分
    var selectedIndex = -1
    /**
     * Its top is expected to mirror the last cover while seekTo stretches a range.
     */
    val rangeStack = Stack<CoverModel>()
    val coverStack = Stack<CoverModel>()
    /**
     * Order matters: where entries overlap, later ones take the units.
     */
    val covers = ArrayList<CoverModel>()
    /**
     * A colored span in totalDuration units, with inclusive ends.
     */
    data class CoverModel(
        var range: IntRange,
        var color: Int
    )
}
