package app.video.editor.media.info

import app.render.model.LineKeyframe
import app.render.model.PositionKeyframe

/**
 * The keyframe in force at time: the last one at or before time, or the first one when time comes
 * before every keyframe. The list is kept sorted by frameTime. A copy is returned, so callers may
 * change it without touching the stored one; an empty list gives the identity placement.
 */
fun findPositionKeyframe(keyframes: List<PositionKeyframe>, time: Int): PositionKeyframe {
    val keyframe = keyframes.lastOrNull { it.frameTime <= time } ?: keyframes.firstOrNull()
    return keyframe?.copy() ?: PositionKeyframe(time, 0f, 1f, 0f, 0f)
}

/**
 * As findPositionKeyframe, for sketch keyframes; an empty list gives no lines.
 */
fun findLineKeyframe(keyframes: List<LineKeyframe>, time: Int): LineKeyframe {
    val keyframe = keyframes.lastOrNull { it.frameTime <= time } ?: keyframes.firstOrNull()
    return keyframe?.copy() ?: LineKeyframe(time, ArrayList())
}
