package app.callbacks

import android.widget.ImageButton
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.FXHorizontalScrollView

class ShowControllerRunnable(private val holder: PlaybackStateListener) : Runnable {
    /**
     * Puts the screen into a paused state: controller button selected, the duration scroller told
     * playback stopped, player paused.
     */
    override fun run() {
        holder.activity.findViewById<ImageButton>(R.id.ib_video_controller).let {
            it.isSelected = true
            holder.activity.findViewById<FXHorizontalScrollView>(R.id.scroll_duration).setVideoIsPlaying(false)
            holder.activity.mediaPlayerManager.pause()
            // The player view is shown again only while the adapter is visible.
            if (holder.activity.adapterLazy.value.isVisible) {
                holder.activity.viewModel.isPlayerVisible.value = true
            }
        }
    }
}
