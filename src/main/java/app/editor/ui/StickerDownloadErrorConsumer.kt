/*
 * Handles a failed sticker download by restoring the download icon, hiding progress and showing an
 * error toast.
 */
package app.editor.ui

import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.VideoEffect
import io.reactivex.functions.Consumer

class StickerDownloadErrorConsumer<T>(
    private val view: View,
    holder: StickerAdapter.EffectViewHolder,
    private val effect: VideoEffect
) : Consumer<T> {
    override fun accept(throwable: T) {
        // Recycled rows showing another effect are left alone, so the toast appears only if the
        // row still shows this effect.
        if (view.tag == effect.effectName) {
            view.findViewById<ImageView>(R.id.iv_download).visibility = View.VISIBLE
            view.findViewById<CardView>(R.id.cv_progress).visibility = View.GONE
            Toast.makeText(
                view.context,
                view.resources.getString(R.string.download_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
