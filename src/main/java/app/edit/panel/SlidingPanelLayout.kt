/*
 * Base for bottom panels that inflate a subclass layout into themselves and slide vertically in
 * and out by their own height. show and hide flip a shared flag, so repeated calls do nothing, and
 * slide runs a short translation animation.
 */
package app.edit.panel

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout

abstract class SlidingPanelLayout : ConstraintLayout {

    private var shown = false

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int = 0,
    ) : super(context, attrs, defStyle) {
        // Runs inside the superclass constructor, so getLayoutResId() must not depend on subclass
        // properties initialised afterwards.
        inflate(context, getLayoutResId(), this)
    }

    @LayoutRes
    abstract fun getLayoutResId(): Int

    open fun hide() {
        if (shown) {
            shown = false
            slide(false)
        }
    }

    open fun show() {
        if (!shown) {
            shown = true
            slide(true)
        }
    }

    fun slide(show: Boolean) {
        // Made visible first so the panel can be seen while sliding; it stays visible after
        // sliding out, moved down by its height.
        visibility = View.VISIBLE

        val height = height.toFloat()
        val y1 = if (show) height else 0f
        val y2 = if (show) 0f else height

        val animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, y1, y2)
        val duration = resources.getInteger(android.R.integer.config_shortAnimTime)
        animator.duration = duration.toLong()
        animator.start()
    }

}
