/*
 * On a trim error, closes the progress dialog and prints the stack trace.
 */
package app.callbacks

import com.brinelin.vidLight.ui.activity.TrimmerActivity
import io.reactivex.functions.Consumer

/** Handles trim error and logs stack */
class TrimErrorConsumer(private val activity:TrimmerActivity):Consumer<Throwable>{
    override fun accept(e:Throwable){
        val dialog=activity.progressDialog
        dialog?.dismiss()
        // No toast is shown here. The only other trace is the printed stack.
        e.printStackTrace()
    }
}
