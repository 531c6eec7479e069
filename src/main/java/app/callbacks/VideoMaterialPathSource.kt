/*
 * Observable source that copies a video material's uri to fileName and emits the resulting path if
 * that file exists, is readable and is not a directory. Unlike UriToPathSource, it leaves the temp
 * directory alone and passes fileName to the copier as given. A failed copy ends the stream with
 * IllegalArgumentException.
 */
package app.callbacks

import app.media.UriCopier
import com.brinelin.vidLight.model.VideoMaterialInfo
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.File

class VideoMaterialPathSource(
    private val material: VideoMaterialInfo,
    private val fileName: String
) : ObservableOnSubscribe<String> {
    override fun subscribe(emitter: ObservableEmitter<String>) {
        val dstPath = UriCopier.copyToFile(material.uri, fileName)
        val finalFile = dstPath?.let { File(it) }
        if (dstPath != null && finalFile != null && finalFile.exists() && finalFile.canRead() && !finalFile.isDirectory) {
            emitter.onNext(dstPath)
        } else {
            emitter.onError(IllegalArgumentException())
        }
    }
}
