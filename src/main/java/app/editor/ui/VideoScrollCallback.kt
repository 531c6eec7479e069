package app.editor.ui

/**
 * Carousel events from VideoScrollListener, by adapter position.
 */
interface VideoScrollCallback {
    /** The carousel came to rest on a different item than before. */
    fun onVideoSelected(position: Int)

    /** The carousel came to rest on this item, so its video should play. */
    fun onVideoChanged(position: Int)

    /** The user started dragging the carousel. */
    fun onVideoDeselected()
}
