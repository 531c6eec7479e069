/*
 * Shows a "failed" toast on the given main activity for every value received and ignores the value
 * itself.
 */
package app.callbacks

import app.media.AppUtils
import com.brinelin.vidLight.ui.activity.MainActivity
import io.reactivex.functions.Consumer

class ErrorToastConsumer<T>(private val activity: MainActivity) : Consumer<T> {
    override fun accept(t: T) {
        AppUtils.showToast(activity, "failed")
    }

}
