package app.render.task

import com.brinelin.vidLight.opengl.render.VideoRender

/**
 * Gives the model with this uniqueId a new time range.
 */
class RangeUpdater(
    private val render: VideoRender,
    private val range: IntRange,
    private val uniqueId: String
) : Runnable {
    override fun run() {
        render.modelList.firstOrNull { it.uniqueId == uniqueId }?.range = range
    }
}
