/*
 * Logs the message of each frame-loading error from an Rx stream.
 */
package app.music.edit

import android.util.Log
import io.reactivex.functions.Consumer

object FrameErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e("FilterFragment", "loadVideoFrame: ${t.localizedMessage}")
    }
}
