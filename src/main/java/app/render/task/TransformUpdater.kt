/*
 * Applies a rotation, scale and translation to the pipeline filter that shares a video layer's
 * uniqueId; nothing happens if the id is absent, belongs to a non-video model, or has no filter.
 */
package app.render.task

import android.graphics.PointF
import app.render.model.VideoRenderModel
import com.brinelin.vidLight.opengl.render.VideoRender

class TransformUpdater(
    private val videoRender: VideoRender,
    private val uniqueId: String,
    private val angle: Float?,
    private val scale: Float?,
    private val translateX: Float,
    private val translateY: Float,
) : Runnable {
    override fun run() {
        val index = videoRender.modelList.indexOfFirst {
            it.uniqueId == uniqueId
        }

        if (index != -1) {
            val model = videoRender.modelList[index]
            if (model is VideoRenderModel) {
                videoRender.renderPipeline?.findFilter(uniqueId)?.run {
                    // A null angle or scale leaves the filter's current value in place.
                    if (angle != null) {
                        rotation = angle
                    }

                    if (this@TransformUpdater.scale != null) {
                        this.scale = this@TransformUpdater.scale
                    }

                    // Translation is always set, after conversion through VideoRender.scalePoint;
                    // unlike KeyframeUpdater, y keeps its sign here.
                    val fixed = VideoRender.scalePoint(
                        videoRender, PointF(this@TransformUpdater.translateX, this@TransformUpdater.translateY)
                    )

                    this.translateX = fixed.x
                    this.translateY = fixed.y
                }
            }
        }
    }
}
