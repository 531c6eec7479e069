/*
 * Holds one filter effect over a frame range; equals and hashCode use only uniqueId, so it equals
 * any RenderModel with the same id.
 */
package app.render.model

import app.filter.FilterType

data class EffectRenderModel(
    override var uniqueId: String,
    override var range: IntRange,
    var type: FilterType,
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
