/*
 * On a trim error, closes the progress dialog if present and shows the generic error toast.
 */
package app.callbacks

import app.media.AppUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.TrimmerActivity
import io.reactivex.functions.Consumer

/** Handles trim error and shows toast */
class TrimErrorToastConsumer(private val activity:TrimmerActivity):Consumer<Throwable>{
    override fun accept(e:Throwable){
        val dialog=activity.progressDialog
        dialog?.dismiss()
        // The throwable is neither logged nor shown, and only the fixed message reaches the user.
        AppUtils.showToast(activity,R.string.exception_other)
    }
}
