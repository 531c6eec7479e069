package app.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd

/**
 * A MAX interstitial. After each ad is hidden or fails to show, the next one is loaded.
 */
class InterstitialAdapter(adUnitId: String, activity: Activity) : AdAdapter(adUnitId), MaxAdListener {
    override val type = AdType.INTERSTITIAL
    private val interstitialAd = MaxInterstitialAd(adUnitId, activity)

    init {
        interstitialAd.setListener(this)
    }

    override fun loadAd() {
        interstitialAd.loadAd()
    }

    override fun isReady(): Boolean = interstitialAd.isReady

    override fun showAd(callback: AdShowCallback?): Boolean {
        if (!interstitialAd.isReady) return false
        this.callback = callback
        interstitialAd.showAd()
        return true
    }

    override fun destroy() {
        interstitialAd.destroy()
    }

    override fun onAdLoaded(ad: MaxAd) {
        callback?.onAdLoaded()
    }

    override fun onAdDisplayed(ad: MaxAd) {}

    override fun onAdHidden(ad: MaxAd) {
        callback?.onAdHidden()
        callback = null
        interstitialAd.loadAd()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        callback?.onAdFailed(error.message)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        callback?.onAdFailed(error.message)
        callback = null
        interstitialAd.loadAd()
    }
}
