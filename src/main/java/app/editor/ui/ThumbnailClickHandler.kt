package app.editor.ui

import android.view.View
import java.io.File

/**
 * Kind 1 is a tap on a cell: position 0 (the "+" cell) reports onThumbnailCleared, any other cell
 * onThumbnailSelected with its path. Kind 0 is the delete button: the project file is deleted and
 * dropped from the list, and the selection goes back to position 0.
 */
class ThumbnailClickHandler(
    private val kind: Int,
    private val position: Int,
    private val holder: VideoThumbnailAdapter.VideoThumbnailViewHolder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val adapter = holder.adapter
        if (kind == 0) {
            File(adapter.projectPaths[position - 1]).delete()
            adapter.projectPaths.removeAt(position - 1)
            adapter.selectedPosition = 0
            adapter.notifyDataSetChanged()
        } else if (position == 0) {
            adapter.listener?.onThumbnailCleared()
        } else {
            adapter.listener?.onThumbnailSelected(adapter.projectPaths[position - 1])
        }
    }
}
