/*
 * Handles a tap on a sticker tile. For a locked effect, it opens a dialog offering a rewarded ad
 * when one is ready, or the VIP screen otherwise. UnlockAction shows the ad, and RewardAdListener
 * completes the unlock. A downloaded, unlocked effect goes straight to onEffectClick. Otherwise,
 * the zip and icon downloads run on the io scheduler, the zip is unpacked, and results arrive on
 * the main thread. The effect name is added to activeEffects first, which blocks repeat taps and
 * keeps the tile's progress card showing.
 */
package app.editor.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import app.ads.AdsRegistry
import app.ads.AdType
import app.analytics.AnalyticsLogger
import app.effect.download.ActiveEffectRemover
import app.effect.download.DeleteOnError
import app.effect.download.DownloadService
import app.effect.download.EffectStorage
import app.effect.download.EffectUnzipper
import app.effect.download.FirstArgSelector
import app.media.ActionDismissListener
import app.media.UnlockVipClickListener
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.VideoEffect
import com.brinelin.vidLight.ui.activity.GetVipActivity
import com.google.android.material.button.MaterialButton
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

class StickerClickListener(val view: View, val holder: StickerAdapter.EffectViewHolder, val effect: VideoEffect)
    : View.OnClickListener {
    /**
     * Carries the listener so the ad callback can still reach its effect and holder after the
     * dialog closes.
     */
    class UnlockAction(val owner: StickerClickListener) : () -> Unit {
        override fun invoke() {
            AdsRegistry.show(AdType.REWARD, RewardAdListener(this), true)
        }
    }

    override fun onClick(v: View?) {
        if (holder.needsUnlock(effect)) {
            // A null ad manager counts as no ad ready, which leads to the VIP screen.
            if (AdsRegistry.adManager?.isAdReady(AdType.REWARD) ?: false) {
                val context = view.context
                val unlockAction = UnlockAction(this)
                // This local view, the dialog layout, shadows the tile view property for the rest
                // of the block.
                val view = LayoutInflater.from(context).inflate(R.layout.dialog_no_ad, null)
                val dialog = AlertDialog.Builder(context).setView(view).create()

                view.findViewById<MaterialButton>(R.id.btn_unlock).setOnClickListener(ActionDismissListener(unlockAction, dialog, context))
                view.findViewById<TextView>(R.id.tv_unlock_all).setOnClickListener(UnlockVipClickListener(unlockAction, dialog, context))

                dialog.setCanceledOnTouchOutside(true)
                dialog.show()
                dialog.window?.setBackgroundDrawableResource(R.color.transparent)
            } else {
                GetVipActivity.launch(view.context, "EditInterfaceSticker")
            }
        } else {
            // A tap while the effect name is in activeEffects does nothing, so one effect is not
            // downloaded twice at once.
            if (EffectStorage.activeEffects.contains(effect.effectName)) return

            if (EffectStorage.isEffectDownloaded(effect)) {
                holder.adapter.onEffectClick?.invoke(effect)
            } else {
                AnalyticsLogger.logEvent("StickerDownload", hashMapOf("StickerName" to effect.effectName))
                holder.itemView.findViewById<ImageView>(R.id.iv_download).visibility = View.GONE
                holder.itemView.findViewById<CardView>(R.id.cv_progress).visibility = View.VISIBLE
                val observable = if (EffectStorage.activeEffects.contains(effect.effectName)) {
                    Observable.empty<String>()
                } else {
                    EffectStorage.activeEffects.add(effect.effectName)
                    // For an effect named X, the archive goes to effectDir/X/X.zip.
                    val zipPath = "${EffectStorage.effectDir}/${effect.effectName}/${effect.effectName}.zip"
                    val zipFile = File(zipPath)
                    val pngFile = File(EffectStorage.getEffectPngPath(effect.effectName))
                    val zipDownload = DownloadService.download(effect.effectUrl, zipFile)
                    val pngDownload = DownloadService.download(effect.iconUrl, pngFile)
                    // zip waits for an item from each download and combines them with
                    // FirstArgSelector. An error from either reaches DeleteOnError with the zip
                    // file; otherwise, the result passes to EffectUnzipper.
                    Observable.zip(zipDownload, pngDownload, FirstArgSelector)
                        .doOnError(DeleteOnError(zipFile))
                        .map(EffectUnzipper(zipFile, effect))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(ActiveEffectRemover(effect))
                }
                observable.subscribe(StickerDownloadConsumer(holder.itemView, holder, effect), StickerDownloadErrorConsumer(holder.itemView, holder, effect))
            }
        }
    }

}
