/*
 * Holds a sticker's time range, layer and keyframe thumbs, with each thumb position stored in
 * pixels as pos times scale minus half a thumb width. addPosition, selectNear and moveTo convert
 * their input the same way and update selectedIndex. setRange notifies rangeListener with the
 * sticker id.
 */
package app.edit.panel

import android.graphics.Bitmap
import app.media.AppUtils
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.R
import kotlin.math.absoluteValue

class StickerTrack(
        range: IntRange,
        var layer: Int,
        var stickerId: String,
        stickerName: String = ""
) {

    var range = range
        private set
    var rangeListener: ((id: String, range: IntRange) -> Unit)? = null
    var icon: Bitmap? = null

    var active = true

    var scale = 0
    var anchorX = 0f

    var selectedIndex = 0

    val padding = SizeUtils.dp2px(4f).toFloat()
    val strokeWidth = SizeUtils.dp2px(1f).toFloat()

    val handleWidth = AppUtils.getContext(this)
            .resources
            .getDimensionPixelSize(R.dimen.handle_thumb_height)
    val handleHeight = AppUtils.getContext(this)
            .resources
            .getDimensionPixelSize(R.dimen.handle_thumb_width)

    val thumbWidth = AppUtils.getContext(this)
            .resources
            .getDimensionPixelSize(R.dimen.keyframe_width)
    val thumbHeight = AppUtils.getContext(this)
            .resources
            .getDimensionPixelSize(R.dimen.keyframe_height)

    val positions = arrayListOf<Float>()

    fun addPosition(pos: Float) {
        // With scale 10 and thumbWidth 20, pos 5 is stored as 40 and becomes the selected thumb.
        val x = pos * scale - thumbWidth / 2
        this.positions.add(x)
        this.selectedIndex = this.positions.size - 1
    }

    // Selects the thumb lying within half a thumb width of the given position
    fun selectNear(x: Float): Boolean {
        val xx = x * scale - thumbWidth / 2
        for ((index, thumb) in this.positions.withIndex()) {
            if ((thumb - xx).absoluteValue <= thumbWidth / 2) {
                selectedIndex = index
                return true
            }
        }
        // -1 marks that no thumb is selected.
        selectedIndex = -1
        return false
    }

    fun setRange(range: IntRange) {
        this.range = range
        rangeListener?.invoke(stickerId, range)
    }

    fun moveTo(x: Float) {
        val xx = x * scale - thumbWidth / 2
        // If no thumb is near, the earlier selection is moved; if several are near, the last one
        // wins.
        for ((index, thumb) in this.positions.withIndex()) {
            if ((thumb - xx).absoluteValue <= thumbWidth / 2) {
                selectedIndex = index
            }
        }
        val i = selectedIndex
        val size = this.positions.size
        // Skips the move when nothing is selected or the index is past the list.
        if (size > i && i >= 0) {
            this.positions[i] = xx
        }
    }

}
