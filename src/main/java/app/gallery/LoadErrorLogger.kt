/*
 * Logs the message of a failed local-video load at error level and swallows the error.
 */
package app.gallery

import android.util.Log
import io.reactivex.functions.Consumer

object LoadErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Log.e(
            "HomeViewModel",
            "loadLocalVideos: ${error.localizedMessage}"
        )
    }
}
