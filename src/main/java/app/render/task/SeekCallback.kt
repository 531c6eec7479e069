package app.render.task

import com.brinelin.vidLight.opengl.render.VideoRender

/**
 * Starts the main player once its seek has finished.
 */
class SeekCallback(private val render: VideoRender) : () -> Unit {
    override fun invoke() {
        render.mainSource?.play()
    }
}
