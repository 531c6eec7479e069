/*
 * Deletes every model whose uniqueId equals `filterId` from `render.modelList`, then asks the
 * pipeline to remove the filter with that id when the pipeline exists.
 */
package app.render.task

import com.brinelin.vidLight.opengl.render.VideoRender

class FilterRemoveTask(val render: VideoRender, val filterId: String) : Runnable {

    override fun run() {
        render.modelList.removeAll { it.uniqueId == filterId }

        render.renderPipeline?.removeFilter(filterId)
    }
}
