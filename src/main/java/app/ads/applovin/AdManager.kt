/*
 * Contract for loading ads, checking readiness, showing them by type, forwarding lifecycle events
 * and teardown.
 */
package app.ads.applovin

import app.ads.AdShowCallback
import app.ads.AdType

interface AdManager {
    fun loadAd()
    fun isAdReady(adType: AdType) : Boolean
    fun showAd(adType: AdType, callback: AdShowCallback?)
    fun onPause()
    fun onResume()
    fun onDestroy()
    fun setDeviceId(deviceId:String)
    fun destroy()
}
