/*
 * Turns seek bar movement into a brush size offset by ten and shows it in a label that follows the
 * thumb. It also forwards value changes and the start and end of dragging to the brush size view's
 * listener, when one is set.
 */
package app.edit.panel

import android.content.Context
import android.widget.SeekBar
import android.widget.TextView
import app.media.AppUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.BottomBrushSizeView

class BrushSizeSeekListener(
    private val brushSizeView: BottomBrushSizeView,
    private val context: Context,
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress 0 maps to size 10, so progress 25 gives 35.
        val value = progress + 10
        val tvBrushSize = brushSizeView.findViewById<TextView>(R.id.tv_brush_size)
        tvBrushSize.text = value.toString()
        val seekBarView = brushSizeView.findViewById<SeekBar>(R.id.seek_bar)
        // Track width without a 19 dp margin at each end; unit is then pixels per progress step.
        val w = seekBarView.width - AppUtils.dp2px(19, context) * 2
        val unit = w / seekBarView.max.toFloat()
        // Keep the size label centred above the seek bar thumb
        val x = seekBarView.left + AppUtils.dp2px(19, context) + progress * unit
        tvBrushSize.x = x - tvBrushSize.width / 2f
        brushSizeView.onChangeListener?.onValueChanged(value.toFloat())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        brushSizeView.onChangeListener?.startTracking()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        brushSizeView.onChangeListener?.stopTracking()
    }

}
