package app.ads

import app.ads.applovin.AdManager

/**
 * Runs once the ad SDK has initialised and starts loading every placement.
 */
class AdSdkInitListener(private val adManager: AdManager) : () -> Unit {
    override fun invoke() {
        adManager.loadAd()
    }
}
