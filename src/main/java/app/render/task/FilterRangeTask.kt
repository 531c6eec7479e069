/*
 * Extends the end of one effect's time range to `end` and writes the new range to three places:
 * the timeline of the "edit_video_uniqueId" filter group, `render.effectList` and the top of
 * `render.backStack`. The task does nothing if there is no pipeline, the group is missing or the
 * group has no timeline.
 */
package app.render.task

import app.gl.filter.FilterGroup
import com.brinelin.vidLight.opengl.render.VideoRender

class FilterRangeTask(private val render: VideoRender, private val filterId: String, private val end: Int) : Runnable {
    override fun run() {
        val filterGroup: FilterGroup? =
            render.renderPipeline?.findFilter("edit_video_uniqueId") as? FilterGroup
        if (filterGroup != null) {
            val timeline = filterGroup.timeline
            if (timeline != null) {
                val filterList = timeline.filterModels
                // A release that started no effect (a hold at the end, draft name "") has no
                // model here and moves nothing. Example: 100..400 with end 900 becomes 100..900.
                val filterModel = filterList.firstOrNull { it.filter.name == filterId } ?: return
                val range: IntRange = filterModel.range
                // IntRange is inclusive, so the new range covers start..end. The same IntRange
                // instance is then assigned to all three holders.
                val newRange = IntRange(range.start, end)
                if (filterList.isNotEmpty()) {
                    // The new range is written to the last timeline model, not to the matched
                    // `filterModel`.
                    filterList.last().range = newRange
                }
                val effectModelList = render.effectList
                if (effectModelList.isNotEmpty()) {
                    effectModelList.last().range = newRange
                    render.backStack.peek().range = newRange
                }
            }
        }
    }
}
