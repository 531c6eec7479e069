package app.callbacks

import app.edit.panel.TimelineStickerView
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.MainActivity
import com.xiaopo.flying.sticker.StickerView

/**
 * Zero-argument callback that keeps the selection on sticker and clears it on every other holder.
 */
class StickerRefreshTask(private val activity: MainActivity, private val sticker: TimelineStickerView) : () -> Unit {
    override fun invoke() {
        activity.updateDeleteIcon()
        // Clear the handling sticker of the other holders and select the sticker of this one.
        activity.stickerDurationHolders.forEach {
            if (it != sticker) {
                it.currentHandlingSticker = null
            } else {
                // If this holder has no handling sticker, a null id is passed.
                activity.findViewById<StickerView>(R.id.sticker_view).setCurrentSticker(it.currentHandlingSticker?.stickerId)
            }
        }
    }

}
