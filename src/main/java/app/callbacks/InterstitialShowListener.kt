package app.callbacks

import app.ads.AdShowCallback
import io.reactivex.CompletableEmitter

/**
 * Close and failure complete the emitter, so the waiting caller continues whatever the
 * ad does.
 */
class InterstitialShowListener(
    private val emitter: CompletableEmitter
) : AdShowCallback {
    /**
     * Loading alone does not end the wait.
     */
    override fun onAdLoaded() {}

    override fun onAdHidden() {
        emitter.onComplete()
    }

    override fun onAdFailed(errorMsg: String) {
        emitter.onComplete()
    }

    override fun onUserRewarded(rewardType: String) {}
}
