/*
 * Reward-ad callback: when the user earns the reward, it marks the owning sticker's effect as
 * unlocked and redraws that sticker's row through its adapter, ignoring the other ad events.
 */
package app.editor.ui

import app.ads.AdShowCallback
import com.brinelin.vidLight.model.VideoEffect

class RewardAdListener (private val unlockAction: StickerClickListener.UnlockAction) : AdShowCallback {
    override fun onAdLoaded() {}
    override fun onAdHidden() {}
    override fun onAdFailed(errorMsg: String) {}
    override fun onUserRewarded(rewardType: String) {
        VideoEffect.unlockEffect(unlockAction.owner.effect.effectName)
        unlockAction.owner.holder.adapter.notifyItemChanged(unlockAction.owner.holder.layoutPosition)
    }
}
