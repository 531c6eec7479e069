/*
 * Holds the adapter list that a subclass fills in and dispatches ad calls across it by ad type.
 * Loading and destroy go to every adapter. Pause, resume and onDestroy go only to the adapter that
 * last showed an ad, and do nothing until one has.
 */
package app.ads.applovin

import app.ads.AdAdapter
import app.ads.AdShowCallback
import app.ads.AdType

abstract class BaseAdManager: AdManager {
    protected var activeAdapter: AdAdapter? = null
    protected var adapters: List<AdAdapter>? = null
    /**
     * True when at least one adapter of the requested type is ready; a null list or no adapter of
     * that type gives false.
     */
    override fun isAdReady(adType: AdType): Boolean {
        var isReady = false
        adapters.orEmpty().forEach {
            if (it.type == adType) {
                isReady = isReady || it.isReady()
            }
        }
        return isReady
    }

    override fun showAd(adType: AdType, callback: AdShowCallback?) {
        var isShow = false
        // Adapters are tried in list order, and the first whose showAd returns true becomes
        // activeAdapter. If none of the requested type succeeds, including when none exist, the
        // callback gets onAdFailed.
        for (adapter in adapters.orEmpty()) {
            if (adapter.type == adType) {
                 isShow = adapter.showAd(callback)
                 if (isShow) {
                     activeAdapter = adapter
                     break
                 }
            }
        }
        if (!isShow) {
            callback?.onAdFailed("no $adType ad ready")
        }
    }

    override fun onPause() {
        activeAdapter?.onPause()
    }

    override fun onResume() {
        activeAdapter?.onResume()
    }

    override fun onDestroy() {
        activeAdapter?.onDestroy()
    }

    override fun setDeviceId(deviceId:String) {
    }

    override fun destroy() {
       adapters.orEmpty().forEach {
           it.destroy()
       }
    }

    override fun loadAd() {
        adapters.orEmpty().forEach {
            it.loadAd()
        }
    }
}
