package app.callbacks

import com.brinelin.vidLight.ui.activity.SplashActivity

class SplashPlayerListener(private val activity: SplashActivity) : c.i.b.c.r0.a {
    override fun g(state: Int) {
        // Other states are ignored. configReady is set before the call so the readiness check sees
        // it.
        if (state == 0) {
            activity.configReady = true
            SplashActivity.navigateHomeIfReady(activity)
        }
    }
}
