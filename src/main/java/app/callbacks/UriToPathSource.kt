/*
 * Observable source that empties the app's temp directory, copies the content behind uri to a temp
 * file named fileName, and emits that file's path before it completes. If the copy is missing,
 * unreadable or a directory, the stream ends with IllegalArgumentException.
 */
package app.callbacks

import android.net.Uri
import app.media.AppConfig
import app.media.UriCopier
import com.blankj.utilcode.util.FileUtils
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.File

class UriToPathSource(
    private val uri: Uri,
    private val fileName: String
) : ObservableOnSubscribe<String> {
    override fun subscribe(emitter: ObservableEmitter<String>) {
        FileUtils.deleteAllInDir(AppConfig.tempDir())
        val dstPath = UriCopier.copyToFile(uri, AppConfig.tempFilePath(fileName))
        val finalFile = dstPath?.let { File(it) }
        if (dstPath != null && finalFile != null && finalFile.exists() && finalFile.canRead() && !finalFile.isDirectory) {
            emitter.onNext(dstPath)
            emitter.onComplete()
        } else {
            emitter.onError(IllegalArgumentException())
        }
    }
}
