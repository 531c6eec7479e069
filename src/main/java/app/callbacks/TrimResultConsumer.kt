package app.callbacks

import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.activity.TrimmerActivity
import io.reactivex.functions.Consumer

/** Hands off trim result to main screen */
class TrimResultConsumer(private val activity:TrimmerActivity):Consumer<String>{
    override fun accept(o:String){
        // The editor opens with the emitted path, and the activity finishes before the dialog is
        // dismissed.
        MainActivity.start(activity,o)
        activity.finish()
        val dialog=activity.progressDialog
        dialog?.dismiss()
    }
}
