/*
 * Error handler that treats a billing failure like completion: it sets billingDone and calls
 * navigateHomeIfReady, so an error does not leave startup waiting on billing.
 */
package app.callbacks

import com.brinelin.vidLight.ui.activity.SplashActivity
import io.reactivex.functions.Consumer

class SplashErrorConsumer(private val activity: SplashActivity) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        activity.billingDone = true
        activity.navigateHomeIfReady()
    }
}
