package app.media

import com.blankj.utilcode.util.FileUtils
import java.io.File

/**
 * The app's file paths, all under its external files dir (its internal files dir when there is no
 * external storage). Each path has one function.
 */
object AppConfig {

    fun rootDir(): String {
        val context = AppUtils.getContext(this)
        return (context.getExternalFilesDir(null) ?: context.filesDir).absolutePath
    }

    /**
     * A file or folder under the root dir; nothing is created.
     */
    fun getFilePath(name: String): String = rootDir() + File.separator + name

    /**
     * A folder under the root dir, created when missing: effect_dir, music_dir, import_music, my_project.
     */
    fun getDirPath(name: String): String = getFilePath(name).also { FileUtils.createOrExistsDir(it) }

    fun tempDir(): String = getDirPath("temp")

    fun tempFilePath(fileName: String): String = tempDir() + File.separator + fileName

    /**
     * The frame snapshot the sketch screen draws on.
     */
    fun sketchBitmapPath(): String = getFilePath("sketch.png")

    /**
     * The editor's timeline thumbnails, one file per index.
     */
    fun framesDir(): String = getDirPath("frames")

    fun framePath(index: Int): String = framesDir() + File.separator + "frame_" + index + ".jpg"
}
