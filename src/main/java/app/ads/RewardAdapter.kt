/*
 * Wraps one MAX rewarded unit. Besides the events AdAdapter handles, it passes the reward's label
 * to the callback of the ad being shown.
 */
package app.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd

/**
 * A MAX rewarded ad. The reward reaches the callback before the ad is hidden.
 */
class RewardAdapter(adUnitId: String, activity: Activity) : AdAdapter(adUnitId), MaxRewardedAdListener {
    override val type = AdType.REWARD
    private val rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity)

    init {
        // This one listener covers both the base MaxAdListener events and onUserRewarded.
        rewardedAd.setListener(this)
    }

    override fun loadAd() {
        rewardedAd.loadAd()
    }

    override fun isReady(): Boolean = rewardedAd.isReady

    override fun show() {
        rewardedAd.showAd()
    }

    override fun destroy() {
        rewardedAd.destroy()
    }

    /**
     * callback is still set here, because AdAdapter clears it only on a hide or a display failure.
     */
    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        callback?.onUserRewarded(reward.label)
    }
}
