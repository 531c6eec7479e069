package app.render.task

import android.graphics.PointF
import app.render.model.Keyframe
import app.render.model.LineKeyframe
import app.render.model.LineRenderModel
import app.render.model.PositionKeyframe
import app.render.model.VideoRenderModel
import com.brinelin.vidLight.opengl.render.VideoRender

/**
 * Adds a keyframe to the model with this uniqueId, keeping the list sorted by frameTime. A
 * position keyframe arrives in view fractions and is stored in GL space, as KeyframeUpdater does.
 */
class KeyframeInsertTask(
    private val videoRender: VideoRender,
    private val uniqueId: String,
    private val keyframe: Keyframe,
) : Runnable {
    override fun run() {
        val model = videoRender.modelList.firstOrNull { it.uniqueId == uniqueId } ?: return
        if (model is VideoRenderModel) {
            val newKeyframe = keyframe as PositionKeyframe
            val translate = VideoRender.scalePoint(
                videoRender, PointF(newKeyframe.translateX, newKeyframe.translateY)
            )
            newKeyframe.translateX = translate.x
            newKeyframe.translateY = -translate.y
            val index = model.keyframes.indexOfFirst { it.frameTime > newKeyframe.frameTime }
            model.keyframes.add(if (index == -1) model.keyframes.size else index, newKeyframe)
        } else if (model is LineRenderModel) {
            val newKeyframe = keyframe as LineKeyframe
            val index = model.keyframes.indexOfFirst { it.frameTime > newKeyframe.frameTime }
            model.keyframes.add(if (index == -1) model.keyframes.size else index, newKeyframe)
        }
    }
}
