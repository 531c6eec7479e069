package app.render.model

import android.util.Size

/**
 * 视频渲染模型
 *
 * @property range 加载范围
 * @property uniqueId 唯一id
 * @property videoPath 视频路径
 * @property keyframes 关键帧
 */
data class VideoRenderModel(
    override var uniqueId: String,
    override var range: IntRange,
    var videoPath: String,
    var offsetTime: Int,
    var size: Size,
    var keyframes: ArrayList<PositionKeyframe> = arrayListOf()
) : RenderModel {
    /**
     * Only a VideoRenderModel with the same uniqueId is equal. Path, offset, size and keyframes
     * are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? VideoRenderModel)?.uniqueId == uniqueId
    }

    /**
     * This hash uses uniqueId only, so it stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + uniqueId.hashCode()
        return result
    }
}
