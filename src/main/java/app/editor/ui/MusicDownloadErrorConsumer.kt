/*
 * Restores a music row after a failed download and tells the user with a short toast.
 */
package app.editor.ui

import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.MusicEffect
import io.reactivex.functions.Consumer

class MusicDownloadErrorConsumer(
    private val itemView: View,
    private val effect: MusicEffect
) :
    Consumer<Throwable> {
    override fun accept(error: Throwable?) {
        // The tag holds the effect name set at bind, so a row that now shows another effect keeps
        // its own state and no toast is shown.
        if (itemView.tag == effect.name) {
            itemView.findViewById<View>(R.id.progress_loading).visibility = View.GONE
            itemView.findViewById<View>(R.id.iv_add_to_music).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.iv_add_to_music).isSelected = false
            Toast.makeText(
                itemView.context,
                itemView.resources.getString(R.string.px_effect_download_fail),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
