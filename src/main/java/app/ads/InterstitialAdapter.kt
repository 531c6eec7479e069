/*
 * Wraps one MAX interstitial unit, built for the given activity, and passes its load, show and
 * destroy calls straight through to it.
 */
package app.ads

import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd

/**
 * A MAX interstitial.
 */
class InterstitialAdapter(adUnitId: String, activity: Activity) : AdAdapter(adUnitId) {
    override val type = AdType.INTERSTITIAL
    private val interstitialAd = MaxInterstitialAd(adUnitId, activity)

    init {
        // The ad's events reach AdAdapter, which forwards them to the callback and reloads after a
        // hide.
        interstitialAd.setListener(this)
    }

    override fun loadAd() {
        interstitialAd.loadAd()
    }

    override fun isReady(): Boolean = interstitialAd.isReady

    override fun show() {
        interstitialAd.showAd()
    }

    override fun destroy() {
        interstitialAd.destroy()
    }
}
