/*
 * Runnable that puts the main screen into its paused state. It selects the controller button,
 * marks the duration scroller as not playing, pauses all players through the media manager and, if
 * the effect panel is showing, reports that playback ended.
 */
package app.callbacks

import android.widget.ImageButton
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.view.FXHorizontalScrollView

class ShowControllerRunnable(private val holder: MainActivity) : Runnable {
    override fun run() {
        holder.findViewById<ImageButton>(R.id.ib_video_controller).let {
            it.isSelected = true
            holder.findViewById<FXHorizontalScrollView>(R.id.scroll_duration).videoIsPlaying = false
            holder.mediaPlayerManager.pauseAll()
            // The effect panel, while it is visible, is told that playback has ended.
            if (holder.filterFragmentLazy.value.isVisible) {
                holder.viewModel.playbackEnded.value = true
            }
        }
    }
}
