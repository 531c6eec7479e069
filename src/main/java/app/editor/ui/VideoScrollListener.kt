package app.editor.ui

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * A drag reports onVideoDeselected. When the list comes to rest, the item the snap helper centres
 * is reported: onVideoSelected if it differs from the last one, then onVideoChanged.
 */
class VideoScrollListener(
    private val snapHelper: SnapHelper,
    private val callback: VideoScrollCallback
) : RecyclerView.OnScrollListener() {

    private var lastPosition = RecyclerView.NO_POSITION

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        when (newState) {
            RecyclerView.SCROLL_STATE_DRAGGING -> callback.onVideoDeselected()
            RecyclerView.SCROLL_STATE_IDLE -> {
                // The snap helper may have started settling from inside this same dispatch.
                if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) return
                val layoutManager = recyclerView.layoutManager ?: return
                val view = snapHelper.findSnapView(layoutManager) ?: return
                val position = layoutManager.getPosition(view)
                if (position == RecyclerView.NO_POSITION) return
                if (position != lastPosition) {
                    lastPosition = position
                    callback.onVideoSelected(position)
                }
                callback.onVideoChanged(position)
            }
        }
    }
}
