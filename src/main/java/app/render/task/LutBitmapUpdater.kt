/*
 * Swaps, adds or removes the LUT filter inside the filter group found as "edit_video_uniqueId" in
 * the render pipeline, depending on whether LutCache returns a bitmap for lutName.
 */
package app.render.task

import app.filter.LutFilter
import app.filter.path.LutCache
import app.gl.filter.FilterGroup
import com.brinelin.vidLight.opengl.render.VideoRender

class LutBitmapUpdater(
    private val videoRender: VideoRender,
    private val lutName: String,
) : Runnable {
    override fun run() {
        val renderPipeline = videoRender.renderPipeline

        val view = renderPipeline?.findFilter("edit_video_uniqueId")

        view ?: return

        (view as? FilterGroup)?.run {
            val filter = filters.find {
                it.name == "LUT_Filter"
            }

            val bitmap = LutCache.loadLut(lutName)
            (filter as? LutFilter)?.let {
                // No bitmap for the name removes and releases the existing LUT filter.
                if (bitmap == null) {
                    filters.remove(filter)
                    filter.release()
                } else {
                    filter.release()

                    it.loadLut(bitmap)
                }
            }

            // A new LutFilter is appended only when no filter named LUT_Filter exists and a bitmap
            // loaded.
            if (filter == null && bitmap != null) {
                filters.add(
                    LutFilter().apply {
                        loadLut(bitmap)
                    }
                )
            }
        }
    }
}
