package app.ads

/**
 * Reports one shown ad. A failure to load or to show arrives in onAdFailed, so a caller waiting on
 * the ad always hears of its end (onAdHidden or onAdFailed).
 */
interface AdShowCallback {
    fun onAdLoaded()
    fun onAdHidden()
    fun onAdFailed(errorMsg: String)
    fun onUserRewarded(rewardType: String)
}
