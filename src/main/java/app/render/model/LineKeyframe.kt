package app.render.model

/**
 * 涂鸦关键帧
 */
data class LineKeyframe(
    override var frameTime: Int,
    var lineList: ArrayList<Line>,
) : Keyframe
