/*
 * Replaces one keyframe of a render layer as a Runnable task. run finds the model in
 * videoRender.modelList by uniqueId, picks the existing keyframe nearest in frameTime to the given
 * one, and puts the given keyframe in its slot; video keyframes first have their translation
 * converted through VideoRender.scalePoint.
 */
package app.render.task

import android.graphics.PointF
import app.render.model.Keyframe
import app.render.model.LineKeyframe
import app.render.model.LineRenderModel
import app.render.model.PositionKeyframe
import app.render.model.VideoRenderModel
import com.brinelin.vidLight.opengl.render.VideoRender
import kotlin.math.abs

class KeyframeUpdater(
    private val videoRender: VideoRender,
    private val uniqueId: String,
    private val keyframe: Keyframe,
) : Runnable {
    override fun run() {
        val modelIndex = videoRender.modelList.indexOfFirst {
            it.uniqueId == uniqueId
        }

        if (modelIndex != -1) {
            val model = videoRender.modelList[modelIndex]

            if (model is VideoRenderModel) {
                // The given keyframe must be a PositionKeyframe here; the cast is unchecked and
                // throws otherwise.
                val newKeyframe = keyframe as PositionKeyframe

                var index = -1
                var minTime = Int.MAX_VALUE
                model.keyframes.forEachIndexed { i, keyframe ->
                    val time = abs(this.keyframe.frameTime - keyframe.frameTime)

                    // Strict comparison keeps the first of equal distances; e.g. existing frames
                    // 0, 30 and 60 with a new frame 40 give distances 40, 10 and 20, so index 1 is
                    // replaced. An empty list leaves index at -1 and nothing changes.
                    if (minTime > time) {
                        minTime = time
                        index = i
                    }
                }

                if (index != -1) {
                    val translate = VideoRender.scalePoint(
                        videoRender, PointF(
                            newKeyframe.translateX, newKeyframe.translateY
                        )
                    )

                    newKeyframe.translateX = translate.x
                    // The y offset is stored negated after scaling, and the given keyframe object
                    // itself is modified.
                    newKeyframe.translateY = -translate.y

                    model.keyframes[index] = newKeyframe
                }
            } else if (model is LineRenderModel) {
                val newKeyframe = keyframe as LineKeyframe

                var index = -1
                var minTime = Int.MAX_VALUE
                model.keyframes.forEachIndexed { i, keyframe ->
                    val time = abs(this.keyframe.frameTime - keyframe.frameTime)

                    if (minTime > time) {
                        minTime = time
                        index = i
                    }
                }

                if (index != -1) {
                    model.keyframes[index] = newKeyframe
                }
            }
        }
    }
}
