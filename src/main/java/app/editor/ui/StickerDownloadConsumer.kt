/*
 * Handles a finished sticker download by logging an analytics event and, if the row still shows
 * that sticker, hiding the download indicators and applying the effect.
 */
package app.editor.ui

import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.widget.ContentLoadingProgressBar
import app.analytics.AnalyticsLogger
import app.effect.download.EffectStorage
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.VideoEffect
import io.reactivex.functions.Consumer

class StickerDownloadConsumer<T>(
    private val view: View,
    private val holder: StickerAdapter.EffectViewHolder,
    private val effect: VideoEffect
) : Consumer<T> {
    override fun accept(path: T) {
        val name = effect.effectName
        // This event is logged even when the row now shows a different effect.
        AnalyticsLogger.logEvent("StickerDownloadSuccess", hashMapOf<String, Any>("StickerName" to name))
        // The row may have been recycled for another sticker during the download, so the UI is
        // updated only while its tag still matches this effect's name.
        if (view.tag == effect.effectName) {
            view.findViewById<ImageView>(R.id.iv_download).visibility = View.GONE
            view.findViewById<ContentLoadingProgressBar>(R.id.progress_loading).visibility = View.GONE
            // The progress card is hidden and onEffectClick is called only when EffectStorage
            // reports the effect as downloaded.
            if (EffectStorage.isEffectDownloaded(effect)) {
                view.findViewById<CardView>(R.id.cv_progress).visibility = View.GONE
                holder.adapter.onEffectClick?.invoke(effect)
            }
        }
    }
}
