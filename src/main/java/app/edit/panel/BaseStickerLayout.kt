/*
 * Inflates the layout chosen by the subclass into itself, then slides itself vertically in and out
 * of view. show() and hide() use the shown flag so that repeated calls do nothing, and both pass
 * the direction to animateSlide, which animates translationY.
 */
package app.edit.panel

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

abstract class BaseStickerLayout : ConstraintLayout {
    abstract fun getLayoutResId(): Int

    var shown = false

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        // This runs inside the superclass constructor, before subclass property initializers, so
        // getLayoutResId() must not rely on subclass state.
        inflate(context, getLayoutResId(), this)
    }

    open fun hide() {
        if (!shown) return
        shown = false
        animateSlide(false)
    }

    open fun show() {
        if (shown) return
        shown = true
        animateSlide(true)
    }

    /**
     * Sliding in moves translationY from minus the height up to 0. Sliding out moves it from 0 to
     * -(height + y), so with height 200 and y 100 it ends at -300. Height is read when the call is
     * made.
     */
    fun animateSlide(slideIn: Boolean) {
        visibility = VISIBLE
        val height = height.toFloat()
        val start: Float = if (slideIn) {
            -height
        } else {
            0f
        }
        val end: Float = if (slideIn) {
            0f
        } else {
            -height - y
        }
        ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, start, end).apply {
            duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            start()
        }
    }
}
