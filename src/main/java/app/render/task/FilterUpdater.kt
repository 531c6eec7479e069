package app.render.task

import app.filter.FilterType
import app.gl.filter.FilterGroup
import app.render.model.EffectRenderModel
import com.brinelin.vidLight.opengl.render.VideoRender

/**
 * Starts a timed effect at start: its model goes into effectList and onto backStack, and a new
 * filter named after the model joins the "edit_video_uniqueId" timeline. The range ends at start
 * until FilterRangeTask moves the end.
 */
class FilterUpdater(
    private val render: VideoRender,
    private val name: String,
    private val type: FilterType,
    private val start: Int
) : Runnable {
    override fun run() {
        val model = EffectRenderModel(name, IntRange(start, start), type)
        render.effectList.add(model)
        render.backStack.push(model)
        val filterGroup = render.renderPipeline?.findFilter("edit_video_uniqueId") as? FilterGroup
        filterGroup?.timeline?.addFilter(render.createFilter(model), model.range)
    }
}
