/*
 * On an import error, closes the activity's dialog if one is open and shows the generic error
 * toast.
 */
package app.callbacks

import app.media.AppUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.ImportMusicActivity
import io.reactivex.functions.Consumer

/** Handles import error event */
class ImportErrorConsumer(private val activity:ImportMusicActivity):Consumer<Throwable>{
    override fun accept(e:Throwable){
        val dialog=activity.dialog
        // The dialog may be null, in which case only the toast is shown. The throwable itself is
        // not used.
        dialog?.dismiss()
        AppUtils.showToast(activity,R.string.exception_other)
    }
}
