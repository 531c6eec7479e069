/*
 * Takes the trimmed file path, opens the main screen with it, finishes the trimmer and closes its
 * progress dialog.
 */
package app.callbacks

import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.activity.TrimmerActivity
import io.reactivex.functions.Consumer

/** Hands off trim result to main screen */
class TrimResultConsumer(private val activity:TrimmerActivity):Consumer<String>{
    override fun accept(path:String){
        // The path is passed on without any check that the file exists.
        MainActivity.start(activity,path)
        activity.finish()
        val dialog=activity.progressDialog
        dialog?.dismiss()
    }
}
