package app.video.editor.render.engine.buffer

import android.util.Size

object BufferSizeCalculator {

    /**
     * The largest size with the aspect of source that fits inside target, both sides rounded down
     * to even numbers. A 1920x1080 source in a 1080x1920 target gives 1080x606.
     */
    fun calculate(source: Size, target: Size): Size {
        val sourceAspect = source.width.toFloat() / source.height
        var width = target.width
        var height = target.height
        if (sourceAspect > target.width.toFloat() / target.height) {
            height = (target.width / sourceAspect).toInt()
        } else {
            width = (target.height * sourceAspect).toInt()
        }
        return Size(width - width % 2, height - height % 2)
    }
}
