package app.callbacks

import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.view.FXHorizontalScrollView
import kotlin.jvm.internal.Lambda

/**
 * Pauses only while the duration scroller reports playing; otherwise it does nothing.
 */
class MainPlaybackCheck(private val activity: MainActivity) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        if (activity.findViewById<FXHorizontalScrollView>(R.id.scroll_duration).videoIsPlaying) {
            MainActivity.pausePlayback(activity)
        }
    }
}
