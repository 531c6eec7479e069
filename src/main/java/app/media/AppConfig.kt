package app.media

import com.blankj.utilcode.util.FileUtils
import java.io.File

/**
 * The app's file paths, all under its external files dir (its internal files dir when there is no
 * external storage). Each path has one function; the other names return the same path.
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

    fun getTempDir(): String = tempDir()

    fun tempFilePath(fileName: String): String = tempDir() + File.separator + fileName

    fun getOutputPath(fileName: String): String = tempFilePath(fileName)

    fun getTempFilePath(fileName: String): String = tempFilePath(fileName)

    /**
     * The frame snapshot the sketch screen draws on.
     */
    fun sketchBitmapPath(): String = getFilePath("sketch.png")

    fun getSketchBitmapPath(): String = sketchBitmapPath()

    fun getBitmapPath(): String = sketchBitmapPath()

    /**
     * The editor's timeline thumbnails, one file per index.
     */
    fun framesDir(): String = getDirPath("frames")

    fun framePath(index: Int): String = framesDir() + File.separator + "frame_" + index + ".jpg"

    fun frameUrl(index: Int): String = framePath(index)
}
