package app.editor.ui

import android.view.View

/**
 * Click listener that takes one click and then ignores the view for delay ms. Subclasses override
 * performClick and call super first.
 */
open class ClickListener(private val delay: Long) : View.OnClickListener {

    override fun onClick(v: View) {
        performClick(v)
    }

    open fun performClick(v: View) {
        v.isClickable = false
        v.postDelayed({ v.isClickable = true }, delay)
    }
}
