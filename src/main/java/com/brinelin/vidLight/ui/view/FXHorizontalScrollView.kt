package com.brinelin.vidLight.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/**
 * Timeline strip. onScrollChangedListener reports only the scrolls the user makes, by dragging and
 * by the fling after it, never the scrollTo/smoothScrollTo calls that make the strip follow the
 * playhead. A touch while the video plays calls pauseInvoke first.
 */
class FXHorizontalScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    var onScrollChangedListener: (() -> Unit)? = null
    var pauseInvoke: (() -> Unit)? = null

    /**
     * Playback scrolls the strip from the moment this turns true, so a fling still running stops
     * counting as the user's.
     */
    var videoIsPlaying = false
        set(value) {
            field = value
            if (value) userScrolling = false
        }

    private var userScrolling = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Seen here rather than in onTouchEvent, because a child may take the down event.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            if (videoIsPlaying) pauseInvoke?.invoke()
            userScrolling = true
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Drags and flings move the strip without passing through here; callers' scrollTo and the
     * unanimated smoothScrollTo do. Each layout also calls it with the present position, which
     * must not end a drag.
     */
    override fun scrollTo(x: Int, y: Int) {
        if (x != scrollX || y != scrollY) userScrolling = false
        super.scrollTo(x, y)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (userScrolling) onScrollChangedListener?.invoke()
    }
}
