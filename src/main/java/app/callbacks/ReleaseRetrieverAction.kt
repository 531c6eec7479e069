/*
 * Releases the held MediaMetadataRetriever when run, as an RxJava Action.
 */
package app.callbacks

import android.media.MediaMetadataRetriever
import io.reactivex.functions.Action

class ReleaseRetrieverAction(private val retriever: MediaMetadataRetriever) : Action {
    override fun run() {
        retriever.release()
    }

}
