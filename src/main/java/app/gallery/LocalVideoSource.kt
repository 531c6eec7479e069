/*
 * Emits, once, the absolute paths of every entry in the my_project folder under AppConfig's file
 * path. The paths are sorted in descending string order. A missing or empty folder gives an empty
 * list.
 */
package app.gallery

import app.media.AppConfig
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.File

object LocalVideoSource : ObservableOnSubscribe<List<String>> {
    @Throws(Exception::class)
    override fun subscribe(emitter: ObservableEmitter<List<String>>) {
        val paths = ArrayList<String>()
        val path = File(AppConfig.getFilePath("my_project"))
        if (path.exists() && path.listFiles()?.isNotEmpty() == true) {
            path.listFiles()?.forEach { file ->
                paths.add(file.absolutePath)
            }
        }
        paths.sortDescending()
        emitter.onNext(paths)
    }
}
