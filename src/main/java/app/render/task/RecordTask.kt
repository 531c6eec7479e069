/*
 * Drives the recording loop, one frame per call. Each step reads the player position into
 * `frameHolder`, publishes it on `progress`, refreshes the video texture and the models, and
 * encodes a frame only when the source is ready, the position is nonzero and the recorder is
 * recording. The step then reposts itself on the recorder's handler with a 30 ms delay.
 */
package app.render.task

import android.util.Log
import app.encode.VideoEncoder
import app.render.EffectManager
import app.render.model.RenderModel
import app.video.source.VideoSource
import com.brinelin.vidLight.opengl.render.VideoRender
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class RecordTask(
    private val render: VideoRender,
    private val sourceHolder: AtomicReference<VideoSource?>,
    private val frameHolder: AtomicInteger,
    private val progress: PublishSubject<Int>,
    private val pipelineHolder: AtomicReference<EffectManager?>,
    private val models: ArrayList<RenderModel>,
    private val scale: Float,
    private val recorder: VideoEncoder
) : () -> Unit {

    /**
     * The loop ends when the recorder's handler is null, when its callbacks are removed, or when
     * anything throws. The repost sits inside the try block, so an exception stops the loop.
     */
    fun recordFrame() {
        try {
            sourceHolder.get()?.let { videoSource ->
                frameHolder.set(videoSource.player.getCurrentPosition())

                // The position stored on the line above is reused for the progress value, the
                // model update and the timestamp.
                progress.onNext(frameHolder.get())

                videoSource.updateTexture(
                    pipelineHolder.get()?.findFilter("edit_video_blur_uniqueId")
                )
                // `pipelineHolder` must already be set, as `RenderSetupTask` does. Otherwise `!!`
                // throws, the catch logs the error and no further frame is scheduled.
                render.updateModels(frameHolder.get(), models, pipelineHolder.get()!!, scale)
                if (videoSource.isReady && frameHolder.get() != 0) {
                    // `isRecording` is read under `recorder.lock`.
                    val isRecording = synchronized(recorder.lock) {
                        recorder.isRecording
                    }
                    if (isRecording) {
                        // The position is multiplied by 1,000,000, so position 1500 gives the
                        // timestamp 1,500,000,000.
                        recorder.encodeFrame(frameHolder.get() * 1000000L)
                    }
                }
            }
            recorder.handler?.postDelayed({ this.recordFrame() }, 30L)
        } catch (e: Exception) {
            Log.e("VideoRender", "recordTask: $e")
        }
    }

    override fun invoke() {
        recordFrame()
    }
}
