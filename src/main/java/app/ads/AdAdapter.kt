package app.ads

/**
 * One placement of the ad network. BaseAdManager routes load, show and lifecycle calls to the
 * adapters of the requested type.
 */
abstract class AdAdapter(val adUnitId: String) {
    abstract val type: AdType

    /**
     * The callback of the ad being shown; its events go here until the ad is hidden.
     */
    protected var callback: AdShowCallback? = null

    abstract fun loadAd()
    abstract fun isReady(): Boolean

    /**
     * Returns false when no ad is ready, so the manager can try another adapter.
     */
    abstract fun showAd(callback: AdShowCallback?): Boolean

    open fun onPause() {}
    open fun onResume() {}
    open fun onDestroy() {}
    abstract fun destroy()
}
