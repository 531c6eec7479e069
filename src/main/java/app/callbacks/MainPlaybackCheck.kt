/*
 * Pauses the video through MainActivity.pauseVideo, but only when the duration scroll view reports
 * that playback is running. Otherwise a call does nothing.
 */
package app.callbacks

import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.view.FXHorizontalScrollView

class MainPlaybackCheck(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        if (activity.findViewById<FXHorizontalScrollView>(R.id.scroll_duration).videoIsPlaying) {
            MainActivity.pauseVideo(activity)
        }
    }
}
