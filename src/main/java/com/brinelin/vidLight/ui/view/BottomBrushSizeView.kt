/*
 * A sliding bottom panel for choosing a brush size with a seek bar whose 0–90 progress stands for
 * sizes 10–100. show() records the current progress and places the size label over the thumb
 * before calling the base show. Cancel hides the panel and restores the recorded progress; confirm
 * reports progress + 10 to onChangeListener and then hides. Seek bar changes go to a
 * BrushSizeSeekListener built with this panel, and the panel consumes every touch that reaches it.
 */
package com.brinelin.vidLight.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import app.media.AppUtils
import app.edit.panel.BrushSizeSeekListener
import app.edit.panel.SlidingPanelLayout
import com.brinelin.vidLight.R

class BottomBrushSizeView(context: Context, attrs: AttributeSet?) : SlidingPanelLayout(context, attrs, 0), View.OnClickListener {

    /**为了取消后，设置seekbar*/
    private var savedProgress = 0

    /**
     * Set by the host; of its three methods, only onValueChanged is called in this file.
     */
    var onChangeListener: OnChangeListener? = null

    init {
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_brush_size_up).setOnClickListener(this)
        // With max 90 and the +10 offset used in show and onClick, sizes run from 10 to 100, and
        // progress 45 starts at 55.
        findViewById<SeekBar>(R.id.seek_bar).max = 90
        findViewById<SeekBar>(R.id.seek_bar).progress = 45

        findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(
            BrushSizeSeekListener(this, context)
        )
    }

    override fun show() {
        savedProgress = findViewById<SeekBar>(R.id.seek_bar).progress
        findViewById<TextView>(R.id.tv_brush_size).text =
            (findViewById<SeekBar>(R.id.seek_bar).progress + 10).toString()
        // 让数值文字跟随滑块位置
        val offsetDistance =
            (findViewById<SeekBar>(R.id.seek_bar).width.toFloat() - AppUtils.dp2px(19, context) * 2) / (findViewById<SeekBar>(
                R.id.seek_bar
            ).max)
        // Label x is pixels per step times progress, plus the 19dp inset and the bar's left, minus
        // 20px. For example, a 900px bar with 19dp = 57px gives (900 − 114) / 90 ≈ 8.73px per
        // step, so progress 45 gives about 393 + 57 − 20 = 430px. Width and left are read now, so
        // the placement depends on the bar already being laid out.
        findViewById<TextView>(R.id.tv_brush_size).x =
            offsetDistance * findViewById<SeekBar>(R.id.seek_bar).progress + (AppUtils.dp2px(19, context) + findViewById<SeekBar>(
                R.id.seek_bar
            ).left.toFloat()) - 20f
        super.show()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_cancel -> {
                hide()
                // Setting progress here fires the seek bar's change listener with fromUser false.
                findViewById<SeekBar>(R.id.seek_bar).progress = savedProgress
            }

            R.id.iv_brush_size_up -> {
                // Int plus Float gives a Float, so progress 45 is reported as 55f.
                onChangeListener?.onValueChanged((findViewById<SeekBar>(R.id.seek_bar).progress + 10.toFloat()))
                hide()
            }
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.bottom_brush_size_view
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    /**
     * startTracking and stopTracking are declared for implementers but are not invoked here.
     */
    interface OnChangeListener {
        fun startTracking()
        fun onValueChanged(value: Float)
        fun stopTracking()
    }

}
