package app.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

/**
 * One placement of the ad network. BaseAdManager routes load, show and lifecycle calls to the
 * adapters of the requested type. After each ad is hidden or fails to show, the next one is loaded.
 */
abstract class AdAdapter(val adUnitId: String) : MaxAdListener {
    abstract val type: AdType

    /**
     * The callback of the ad being shown; its events go here until the ad is hidden.
     */
    protected var callback: AdShowCallback? = null

    abstract fun loadAd()
    abstract fun isReady(): Boolean

    /**
     * Shows the loaded ad; called only when isReady.
     */
    protected abstract fun show()

    /**
     * Returns false when no ad is ready, so the manager can try another adapter.
     */
    fun showAd(callback: AdShowCallback?): Boolean {
        if (!isReady()) return false
        this.callback = callback
        show()
        return true
    }

    open fun onPause() {}
    open fun onResume() {}
    open fun onDestroy() {}
    abstract fun destroy()

    override fun onAdLoaded(ad: MaxAd) {
        callback?.onAdLoaded()
    }

    override fun onAdDisplayed(ad: MaxAd) {}

    override fun onAdHidden(ad: MaxAd) {
        callback?.onAdHidden()
        callback = null
        loadAd()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        callback?.onAdFailed(error.message)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        callback?.onAdFailed(error.message)
        callback = null
        loadAd()
    }
}
