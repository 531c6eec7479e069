/*
 * Shows a short "failed" toast on the main activity when sketch-edit preparation errors.
 */
package app.callbacks

import app.media.AppUtils
import com.brinelin.vidLight.ui.activity.MainActivity
import io.reactivex.functions.Consumer

class SketchEditErrorConsumer<T>(private val activity: MainActivity) : Consumer<T> {
    override fun accept(throwable: T) {
        AppUtils.showToast(activity, "failed")
    }
}
