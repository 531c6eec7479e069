package app.callbacks

import app.ads.AdType
import app.ads.AdsRegistry
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

object InterstitialSubscriber : CompletableOnSubscribe {

    override fun subscribe(emitter: CompletableEmitter) {
        val adType = AdType.INTERSTITIAL
        // When no ad manager is set or no interstitial is ready, the flow completes at once instead of
        // waiting for an ad.
        if (AdsRegistry.adManager?.isAdReady(adType) == true) {
            AdsRegistry.show(adType, InterstitialShowListener(emitter), false)
        } else {
            emitter.onComplete()
        }
    }

}
