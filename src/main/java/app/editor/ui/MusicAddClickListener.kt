/*
 * Decides what a tap on a music row's add button does. Paid effects send non-VIP users to the VIP
 * screen, and effects already downloaded go straight to the adapter's onMusicSelected callback.
 * Any other effect starts a download whose result is handled by the success and error consumers.
 */
package app.editor.ui

import android.view.View
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.MusicEffect
import com.brinelin.vidLight.ui.activity.GetVipActivity
import app.media.PreferenceStoreImpl
import app.media.isVip
import app.analytics.AnalyticsLogger
import app.effect.download.MusicStorage

class MusicAddClickListener(
    private val itemView: View,
    private val holder: MusicEffectAdapter.MusicEffectViewHolder,
    private val effect: MusicEffect
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A price of 0 counts as free, so only paid effects need VIP.
        if (effect.price > 0 && !PreferenceStoreImpl.isVip) {
            GetVipActivity.launch(
                itemView.context, "EditInterfaceMusic"
            )
        } else {
            if (MusicStorage.isMusicDownloaded(effect)) {
                holder.adapter.onMusicSelected?.invoke(effect)
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so the spinner takes its
                // place without the row shifting.
                itemView.findViewById<View>(R.id.progress_loading).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.iv_add_to_music).visibility = View.INVISIBLE
                AnalyticsLogger.logEvent("MusicDownload", hashMapOf<String, Any>("MusicName" to effect.name))
                MusicStorage.downloadMusic(effect)
                    .subscribe(
                        MusicDownloadSuccessConsumer(
                            holder.itemView,
                            effect
                        ), MusicDownloadErrorConsumer(holder.itemView, effect)
                    )
            }
        }
    }

}
