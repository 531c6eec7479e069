package app.music.edit

import android.media.MediaMetadataRetriever
import h.a.u.a
import java.io.IOException

class RetrieverReleaser(private val retriever: MediaMetadataRetriever) : a {
    @Throws(IOException::class)
    override fun run() {
        // Once this runs, the retriever cannot return any more frames.
        retriever.release()
    }
}
