/*
 * Appends each received Bitmap to the cutout view's frameList in arrival order and redraws the
 * view so the new frame shows. The value must be a Bitmap.
 */
package app.callbacks

import android.graphics.Bitmap
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.TrimmerActivity
import com.brinelin.vidLight.ui.view.CutoutDurationView
import io.reactivex.functions.Consumer

class ThumbnailConsumer<T>(private val activity: TrimmerActivity) : Consumer<T> {
    override fun accept(t: T) {
        val bitmap = t as Bitmap
        val cutoutDurationView = activity.findViewById<CutoutDurationView>(R.id.cutout_duration_view)
        cutoutDurationView.frameList.add(bitmap)
        // Invalidate view
        cutoutDurationView.invalidate()
    }

}
