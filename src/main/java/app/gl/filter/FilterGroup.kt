/*
 * Renders one frame by drawing the external video texture into a regular texture through an
 * ExternalTextureFilter, then passing it through every filter in filters in list order, then
 * through at most one timeline filter chosen by timeMs. Each step returns a texture id that
 * becomes the next step's input, and the last id is returned. The caller sets textureId, width,
 * height, textureMatrix and timeMs before each renderToTexture call.
 */
package app.gl.filter

import app.filter.BreathingZoomFilter
import app.filter.ChromaOffsetFilter
import app.filter.Filter
import app.filter.DynamicFilterGroup
import app.filter.GhostFilter
import app.filter.JitterFilter
import app.filter.PulseFilter
import app.filter.PulseZoomFilter
import app.filter.ShakeFilter
import app.filter.TimeFadeFilter
import app.filter.VignetteEffect
import app.filter.WaveFilter
import app.filter.WobbleFilter
import app.video.editor.render.filter.ExternalTextureFilter

class FilterGroup : GlFilter() {

    /**
     * Playback position in milliseconds; read once per frame to pick the timeline filter and
     * converted to seconds for its time field.
     */
    var timeMs = 0

    var timeline = DynamicFilterGroup()
    val filters = ArrayList<Filter>()
    // The first pass, the external OES texture drawn into a width x height texture.
    private val source = ExternalTextureFilter()

    /**
     * Deletes the input texture via the base class, releases every list filter and every timeline
     * filter, then empties the timeline's model list.
     */
    override fun release() {
        super.release()
        filters.forEach { it.release() }
        timeline.filterModels.forEach {
            it.filter.release()
        }
        timeline.filterModels.clear()
    }

    override fun renderToTexture(): Int {
        source.textureId = textureId
        source.width = width
        source.height = height
        source.textureMatrix = textureMatrix
        val destTextureId = source.renderToTexture()

        var input = destTextureId
        // Each draw gets the previous output id and returns the next one; with an empty list,
        // input stays the source pass output.
        input = filters.fold(input) { acc, item ->
            item.draw(acc, width, height)
        }
        val currentTimeMs = timeMs
        var keepFilter: Filter? = null
        if (timeline.filterModels.isNotEmpty()) {
            // The last added model whose range covers the current time wins.
            for (model in timeline.filterModels.reversed()) {
                if (model.range.contains(currentTimeMs)) {
                    keepFilter = model.filter
                    break
                }
            }
            keepFilter?.let {
                if (it is GhostFilter) {
                    // For example, timeMs 2500 becomes 2.5 seconds; filter types not listed here
                    // are drawn without a time update.
                    it.timeValue = currentTimeMs.toFloat() / 1000
                } else if (it is ChromaOffsetFilter) {
                    it.time = currentTimeMs.toFloat() / 1000
                } else if (it is TimeFadeFilter) {
                    it.time = currentTimeMs.toFloat() / 1000
                } else if (it is PulseFilter) {
                    it.timeValue = currentTimeMs.toFloat() / 1000
                } else if (it is BreathingZoomFilter) {
                    it.time = currentTimeMs.toFloat() / 1000
                } else if (it is WobbleFilter) {
                    it.time = currentTimeMs.toFloat() / 1000
                } else if (it is PulseZoomFilter) {
                    it.time = currentTimeMs.toFloat() / 1000
                } else if (it is ShakeFilter) {
                    it.timeValue = currentTimeMs.toFloat() / 1000
                } else if (it is JitterFilter) {
                    it.timeValue = currentTimeMs.toFloat() / 1000
                } else if (it is WaveFilter) {
                    it.time = currentTimeMs.toFloat() / 1000
                } else if (it is VignetteEffect) {
                    it.timeValue = currentTimeMs.toFloat() / 1000
                }
                input = it.draw(input, width, height)
            }
        }
        return input
    }
}
