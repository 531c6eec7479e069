/*
 * Wraps a MediaMetadataRetriever in an Rx Action whose run releases it.
 */
package app.music.edit

import android.media.MediaMetadataRetriever
import io.reactivex.functions.Action
import java.io.IOException

class RetrieverReleaser(private val retriever: MediaMetadataRetriever) : Action {
    @Throws(IOException::class)
    override fun run() {
        retriever.release()
    }
}
