// Stand-in for the StickerView fork's sketch sticker (com.xiaopo.flying.sticker, not served): a box over a sketch whose lines the video renderer draws.
package com.xiaopo.flying.sticker

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF

class SketchSticker(context: Context) : Sticker() {

    /**
     * The sketch's bounds in view pixels; the caller moves matrix to its top-left corner.
     */
    var bounds = RectF()

    override fun getWidth() = bounds.width().toInt()

    override fun getHeight() = bounds.height().toInt()

    /**
     * Nothing to draw: the lines come from the renderer, and the view outlines the selection.
     */
    override fun draw(canvas: Canvas) {
    }
}
