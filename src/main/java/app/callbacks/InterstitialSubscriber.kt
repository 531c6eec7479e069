package app.callbacks

import app.ads.applovin.AdManager
import adsdk.AdType
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

object InterstitialSubscriber : CompletableOnSubscribe {

    override fun subscribe(emitter: CompletableEmitter) {
        val adType = AdType.INTERSTITIAL
        // When adLoader is null or no interstitial is ready, the flow completes at once instead of
        // waiting for an ad.
        if (AdManager.adLoader?.isAdReady(adType) == true) {
            AdManager.adPresenter.show(adType, InterstitialShowListener(emitter),  false)
        } else {
            emitter.onComplete()
        }
    }

}
