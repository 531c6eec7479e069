/*
 * Runs once the encoder finishes and mixes the music list into the silent recording at
 * `sourcePath`, writing the result to `outputPath`. If mixing throws, the output becomes a plain
 * copy of the source, so a file still exists there. In both cases `render.released` is cleared and
 * `callback` completes, with no progress values sent from here.
 */
package app.render.task

import android.util.Log
import app.media.VideoAudioMixer
import app.encode.VideoEncoder
import com.blankj.utilcode.util.FileUtils
import com.brinelin.vidLight.model.MusicModel
import com.brinelin.vidLight.opengl.render.VideoRender
import io.reactivex.subjects.PublishSubject
import java.io.File

class MusicMixTask(
    private val render: VideoRender,
    private val musicList: List<MusicModel>,
    private val sourcePath: String,
    private val outputPath: String,
    private val callback: PublishSubject<Int>
) : VideoEncoder.EncoderListener {

    override fun onCompleted() {
        try {
            // Each model's ranges are multiplied by 1000 in place, so a range of 2..5 becomes
            // 2000..5000. The same models scaled a second time would grow another thousandfold. If
            // the loop throws partway through, the models before the failure stay scaled.
            musicList.forEach { musicModel ->
                musicModel.range = IntRange(
                    musicModel.range.start * 1000,
                    musicModel.range.endInclusive * 1000
                )
                musicModel.timestampRange = IntRange(
                    musicModel.timestampRange.start * 1000,
                    musicModel.timestampRange.endInclusive * 1000
                )
            }
            VideoAudioMixer.mixAudioIntoVideo(
                sourcePath,
                musicList,
                outputPath,
                0
            )
        } catch (e: Exception) {
            Log.e("VideoRender", "completed: mixMusic:$e")
            // The partial output is deleted and an empty file is created before the source is
            // copied over it.
            FileUtils.delete(outputPath)
            FileUtils.createOrExistsFile(outputPath)
            FileUtils.copy(
                sourcePath, outputPath,
                KeepReplaceListener()
            )
        }
        render.released = false
        callback.onComplete()
    }

    /**
     * 覆盖文件。
     */
    private class KeepReplaceListener : FileUtils.OnReplaceListener {
        /**
         * Returning true lets `FileUtils.copy` overwrite the empty destination that was just
         * created.
         */
        override fun onReplace(srcFile: File, destFile: File): Boolean {
            return true
        }
    }
}
