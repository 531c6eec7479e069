package app.callbacks

import adsdk.AdShowCallback
import io.reactivex.CompletableEmitter

/**
 * Close and both failure paths complete the emitter, so the waiting caller continues whatever the
 * ad does.
 */
class InterstitialShowListener(
    private val emitter: CompletableEmitter
) : AdShowCallback {
    /**
     * Loading alone does not end the wait.
     */
    override fun onAdLoaded() {}

    override fun onAdClosed() {
        emitter.onComplete()
    }

    override fun onAdShowFailed(message: String) {
        emitter.onComplete()
    }

    override fun onAdLoadFailed(message: String) {
        emitter.onComplete()
    }
}
