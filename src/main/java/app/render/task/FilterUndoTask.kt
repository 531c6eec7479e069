/*
 * Moves one effect between `backStack` and `forwardStack`, and keeps `effectList` and the video
 * group's timeline in step with the move. A redo rebuilds the filter through `render.createFilter`
 * and puts it back at its saved range. An undo removes the timeline models that
 * `FilterNameMatcher` matches on the effect's uniqueId.
 */
package app.render.task

import app.filter.FilterNameMatcher
import app.gl.filter.FilterGroup
import com.brinelin.vidLight.opengl.render.VideoRender

class FilterUndoTask(val render: VideoRender, private val redo: Boolean) : Runnable {
    override fun run() {

        val filterGroup: FilterGroup? =
            render.renderPipeline?.findFilter("edit_video_uniqueId") as? FilterGroup
        // The stacks and `effectList` change even when the filter group is null, because only the
        // timeline calls are null-safe.
        if (redo) {
            val effect = render.forwardStack.pop()
            render.backStack.push(effect)
            render.effectList.add(effect)
            val filter = render.createFilter(effect)
            filterGroup?.timeline?.addFilter(filter, effect.range)
        } else {
            val effect = render.backStack.pop()
            render.forwardStack.push(effect)
            render.effectList.remove(effect)
            filterGroup?.timeline?.filterModels?.removeAll(
                FilterNameMatcher(
                    effect.uniqueId
                )
            )
        }
    }
}
