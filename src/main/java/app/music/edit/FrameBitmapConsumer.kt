package app.music.edit

import android.graphics.Bitmap
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.VideoFrameView
import h.a.u.c_2

class FrameBitmapConsumer<T>(private val fragment: FilterFragment) : c_2<Bitmap> {
    override fun accept(t: Bitmap) {
        // requireView throws IllegalStateException once the fragment's view is gone.
        fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).apply {
            frames.add(t)
            invalidate()
        }
    }
}
