package app.video.editor.render.engine

import com.brinelin.vidLight.opengl.render.VideoRender

/**
 * The main player's completion callback: marks playback finished, reports the full duration as the
 * last frame and tells the screen to show its play control (onCleared).
 */
class RenderCallback(private val render: VideoRender) : () -> Unit {
    override fun invoke() {
        render.isFinished = true
        render.currentFrame = render.videoInfo.duration
        render.frameListener?.invoke(render.videoInfo.duration)
        render.onCleared?.invoke()
    }
}
