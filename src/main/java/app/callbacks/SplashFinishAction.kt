/*
 * Completion handler for the billing step. It sets billingDone before calling navigateHomeIfReady,
 * so that check already sees the flag.
 */
package app.callbacks

import com.brinelin.vidLight.ui.activity.SplashActivity
import io.reactivex.functions.Action

class SplashFinishAction(private val activity: SplashActivity) : Action {
    override fun run() {
        activity.billingDone = true
        activity.navigateHomeIfReady()
    }
}
