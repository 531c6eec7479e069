package app.callbacks

import app.media.AppUtils
import com.brinelin.vidLight.ui.activity.MainActivity
import io.reactivex.functions.Consumer

/**
 * Shows a generic "failed" toast and drops the error details.
 */
class ErrorToastConsumer2<T>(private val activity: MainActivity) : Consumer<T> {
    override fun accept(throwable: T) {
        (throwable as Throwable).let {
            AppUtils.showToast(activity, "failed")
        }
    }
}
