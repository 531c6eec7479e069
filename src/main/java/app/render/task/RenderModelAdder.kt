package app.render.task

import app.render.model.RenderModel
import com.brinelin.vidLight.opengl.render.VideoRender

/**
 * Adds a sticker or sketch model; the next frames create its layer while it is in range.
 */
class RenderModelAdder(private val render: VideoRender, private val model: RenderModel) : Runnable {
    override fun run() {
        render.modelList.add(model)
    }
}
