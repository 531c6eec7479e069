/*
 * Error handler for video recording. It logs the throwable's message under the activity's tag and
 * shows a "record failed" toast, and it does not rethrow.
 */
package app.callbacks

import android.util.Log
import app.media.AppUtils
import com.brinelin.vidLight.ui.activity.MainActivity
import io.reactivex.functions.Consumer

class RecordErrorConsumer(private val activity: MainActivity) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e(activity.tag, "recordVideo: ${t.localizedMessage}")
        AppUtils.showToast(activity, "record failed")
    }
}
