/*
 * Appends each bitmap from an Rx stream to the fragment's VideoFrameView frames and redraws it;
 * requireView throws once the view is gone.
 */
package app.music.edit

import android.graphics.Bitmap
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.VideoFrameView
import io.reactivex.functions.Consumer

class FrameBitmapConsumer(private val fragment: EffectFragment) : Consumer<Bitmap> {
    override fun accept(t: Bitmap) {
        fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).apply {
            frames.add(t)
            invalidate()
        }
    }
}
