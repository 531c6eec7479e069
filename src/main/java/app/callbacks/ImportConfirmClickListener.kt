/*
 * On click, stops the activity's running Rx work, clears its handle and closes the dialog, while
 * briefly blocking repeat clicks.
 */
package app.callbacks

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.brinelin.vidLight.ui.activity.ImportMusicActivity

/** Cancels the running operation and dismisses the dialog */
class ImportConfirmClickListener(
    private val view:View,
    private val delayMs:Long,
    private val activity:ImportMusicActivity,
    private val dialog:AlertDialog
):View.OnClickListener{
    override fun onClick(v:View){
        view.isClickable=false
        // Setting the field to null after dispose means a later click, or other code checking it,
        // does not dispose the same subscription again.
        activity.disposable?.dispose()
        activity.disposable=null
        dialog.dismiss()
        view.postDelayed({view.isClickable=true},delayMs)
    }
}
