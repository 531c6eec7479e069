// Stand-in for com.xiaopo.flying.sticker.DrawableSticker (StickerView, not served): a sticker that draws a drawable at its intrinsic size.
package com.xiaopo.flying.sticker

import android.graphics.Canvas
import android.graphics.drawable.Drawable

class DrawableSticker(val drawable: Drawable?) : Sticker() {

    override fun getWidth() = drawable?.intrinsicWidth ?: 0

    override fun getHeight() = drawable?.intrinsicHeight ?: 0

    override fun draw(canvas: Canvas) {
        val drawable = drawable ?: return
        canvas.save()
        canvas.concat(matrix)
        drawable.setBounds(0, 0, getWidth(), getHeight())
        drawable.draw(canvas)
        canvas.restore()
    }
}
