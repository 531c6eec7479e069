/*
 * Updates a music row after its download finishes, showing the add button again in its selected,
 * downloaded state.
 */
package app.editor.ui

import android.view.View
import android.widget.ImageView
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.MusicEffect
import app.analytics.AnalyticsLogger
import io.reactivex.functions.Consumer

class MusicDownloadSuccessConsumer(
    private val itemView: View,
    private val effect: MusicEffect
) :
    Consumer<String> {
    override fun accept(path: String?) {
        // This is logged before the tag check, so the success is counted even when the row now
        // shows another effect.
        AnalyticsLogger.logEvent("MusicDownloadSuccess", hashMapOf<String, Any>("MusicName" to effect.name))
        // The view may have been rebound to another effect while downloading
        if (itemView.tag == effect.name) {
            itemView.findViewById<View>(R.id.progress_loading).visibility = View.GONE
            itemView.findViewById<View>(R.id.iv_add_to_music).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.iv_add_to_music).isSelected = true
        }
    }
}
