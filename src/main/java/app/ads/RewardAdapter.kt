package app.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd

/**
 * A MAX rewarded ad. The reward reaches the callback before the ad is hidden; then the next one is
 * loaded.
 */
class RewardAdapter(adUnitId: String, activity: Activity) : AdAdapter(adUnitId), MaxRewardedAdListener {
    override val type = AdType.REWARD
    private val rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity)

    init {
        rewardedAd.setListener(this)
    }

    override fun loadAd() {
        rewardedAd.loadAd()
    }

    override fun isReady(): Boolean = rewardedAd.isReady

    override fun showAd(callback: AdShowCallback?): Boolean {
        if (!rewardedAd.isReady) return false
        this.callback = callback
        rewardedAd.showAd()
        return true
    }

    override fun destroy() {
        rewardedAd.destroy()
    }

    override fun onAdLoaded(ad: MaxAd) {
        callback?.onAdLoaded()
    }

    override fun onAdDisplayed(ad: MaxAd) {}

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        callback?.onUserRewarded(reward.label)
    }

    override fun onAdHidden(ad: MaxAd) {
        callback?.onAdHidden()
        callback = null
        rewardedAd.loadAd()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        callback?.onAdFailed(error.message)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        callback?.onAdFailed(error.message)
        callback = null
        rewardedAd.loadAd()
    }
}
