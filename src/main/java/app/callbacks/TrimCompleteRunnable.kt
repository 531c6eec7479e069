/*
 * Completion action for trimming. It reads the output path from the shared reference, and if that
 * names a readable file, opens the main screen with it and finishes the trimmer. The progress
 * dialog is dismissed on every path.
 */
package app.callbacks

import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.activity.TrimmerActivity
import io.reactivex.functions.Action
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/** On completion, opens the trimmed file if it is readable and dismisses the progress dialog */
class TrimCompleteRunnable(
    private val activity:TrimmerActivity,
    private val pathRef:AtomicReference<String?>
):Action{
    override fun run(){
        // A null path skips straight to the dismissal below.
        pathRef.get()?.run{
            // A path that does not exist, cannot be read or is a directory falls through without
            // opening anything.
            if(File(this).let{it.exists()&&it.canRead()&&!it.isDirectory}){
                MainActivity.start(activity,this)
                activity.finish()
                val dialog=activity.progressDialog
                dialog?.dismiss()
                return
            }
        }
        // Reached when there is no usable output, so the dialog still closes and the user stays on
        // the trimmer.
        val dialog=activity.progressDialog
        dialog?.dismiss()
    }
}
