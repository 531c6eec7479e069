package app.render.model

/**
 * 视频位置关键帧
 *
 * @property angle 角度
 * @property scale 缩放
 * @property translateX x方向平移
 * @property translateY y方向平移
 * @property frameTime 帧数
 */
data class PositionKeyframe(
    override var frameTime: Int,
    var angle: Float,
    var scale: Float,
    var translateX: Float,
    var translateY: Float,
) : Keyframe
