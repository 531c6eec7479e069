/*
 * Confirms a music trim. It logs the track name when there is one, stores the chosen range on the
 * model, hands the model to the add callback and closes the panel.
 */
package app.edit.panel

import android.view.View
import app.analytics.AnalyticsLogger
import com.brinelin.vidLight.ui.view.BottomMusicCutoutView

class MusicTrimClickListener(
    private val clickView: View,
    private val delayMs: Long,
    private val cutoutView: BottomMusicCutoutView,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Blocks repeat taps until delayMs has passed, when the posted action makes the view
        // clickable again.
        clickView.isClickable = false
        val model = cutoutView.musicModel
        if (model != null) {
            val name = model.name
            if (!name.isNullOrEmpty()) {
                val params = HashMap<String, Any>()
                params["MusicName"] = name
                AnalyticsLogger.logEvent("MusicTrimSelectedClick", params)
            }
        }
        // The range runs from the start position to the end position that the trim bar stored in
        // duration.
        cutoutView.musicModel?.timestampRange =
            cutoutView.startPosition..cutoutView.duration
        cutoutView.addMusicEffect?.invoke(cutoutView.musicModel!!)
        cutoutView.hide()
        clickView.postDelayed({ clickView.isClickable = true }, delayMs)
    }

}
