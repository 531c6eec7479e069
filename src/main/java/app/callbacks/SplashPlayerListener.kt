package app.callbacks

import com.brinelin.vidLight.ui.activity.SplashActivity
import com.google.android.exoplayer2.Player

class SplashPlayerListener(private val activity: SplashActivity) : Player.EventListener {
    /**
     * The intro loops; its first wrap (an automatic transition, reason 0) means it has played once.
     */
    override fun onPositionDiscontinuity(reason: Int) {
        // Other reasons are ignored. introPlayed is set before the call so the readiness check sees
        // it.
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            activity.introPlayed = true
            activity.navigateHomeIfReady()
        }
    }
}
