/*
 * Holds a drawn-line layer over a frame range with a size, a bitmap and line keyframes; equals and
 * hashCode use only uniqueId, matching any RenderModel with that id.
 */
package app.render.model

import android.graphics.Bitmap
import android.util.Size

/**
 * 涂刷渲染模型
 *
 * @property bitmap 图片
 */
data class LineRenderModel(
    override var uniqueId: String,
    override var range: IntRange,
    var size: Size,
    var bitmap: Bitmap,
    var keyframes: ArrayList<LineKeyframe> = arrayListOf(),
) : RenderModel {
    override fun equals(other: Any?): Boolean {
        return (other as? RenderModel)?.uniqueId == uniqueId
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + uniqueId.hashCode()
        return result
    }
}
