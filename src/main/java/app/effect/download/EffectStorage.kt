package app.effect.download

import app.media.AppConfig
import com.blankj.utilcode.util.FileUtils
import com.brinelin.vidLight.model.VideoEffect
import java.util.Collections
import java.util.HashSet

/**
 * Local storage for downloaded video effects.
 * Tracks which effects are downloaded and where they are stored on disk.
 */
object EffectStorage {

    /**
     * The directory is resolved once, when the object is first used.
     */
    val effectDir = AppConfig.getDirPath("effect_dir")
    /**
     * Holds the names of effects being processed; a repeated add keeps a single entry. Names are
     * added on the main thread and removed on an io thread too, so access is synchronized.
     */
    val activeEffects: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    fun getTempZipPath(effectName: String): String {
        return "$effectDir/$effectName/temp.zip"
    }

    fun getEffectPngPath(effectName: String): String {
        return "$effectDir/$effectName/$effectName.png"
    }

    fun getEffectFilePath(videoEffect: VideoEffect): String {
        // Each effect has its own subdirectory, for example effectName "rain" with source
        // "rain.mp4" gives "$effectDir/rain/rain.mp4".
        return "$effectDir/${videoEffect.effectName}/${videoEffect.effectSource}"
    }

    fun isEffectDownloaded(videoEffect: VideoEffect): Boolean {
        // Only the source file is checked, not the other extracted entries.
        return FileUtils.isFileExists(getEffectFilePath(videoEffect))
    }
}
