/*
 * On a selection error, closes the album dialog if it is open and shows the generic error toast.
 */
package app.callbacks

import app.media.AppUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.SelectVideoActivity
import io.reactivex.functions.Consumer

/** Handles selection error and shows toast */
class SelectErrorConsumer(private val activity:SelectVideoActivity):Consumer<Throwable>{
    override fun accept(e:Throwable){
        val dialog=activity.albumDialog
        // A null dialog is skipped, and the toast is shown either way. The error is not logged.
        dialog?.dismiss()
        AppUtils.showToast(activity,R.string.exception_other)
    }
}
