package com.brinelin.vidLight.ui.activity

import android.view.View
import android.widget.ImageView

import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.TopAlbumSelectView

/**
 * TitleClickListener - Click listener for the album title
 *
 * Acts as an alternative to the fold indicator for toggling
 * the album selection view.
 *
 * @property targetView The view being clicked (for debouncing)
 * @property delay The delay in milliseconds to prevent double-clicks
 * @property activity The SelectVideoActivity instance for UI access
 */
class TitleClickListener(
    private val targetView: View,
    private val delay: Long,
    private val activity: SelectVideoActivity
) : View.OnClickListener {

    /**
     * Same toggle as FoldClickListener, but only the title is debounced. The fold icon has its own
     * listener and stays clickable meanwhile.
     */
    override fun onClick(v: View?) {
        // Disable click and re-enable after delay to prevent rapid toggling
        targetView.isClickable = false

        // Get the fold icon reference for state updates
        val foldIcon = activity.findViewById<ImageView>(R.id.iv_fold)

        // Toggle album selection view and update icon state based on new visibility
        val topAlbumSelectView = activity.findViewById<TopAlbumSelectView>(R.id.top_album_select_view)
        // shown is read before toggling, so the icon ends up matching the panel's new state.
        if (topAlbumSelectView.shown) {
            topAlbumSelectView.hide()
            foldIcon.isSelected = false
        } else {
            topAlbumSelectView.show()
            foldIcon.isSelected = true
        }

        // Re-enable after delay to prevent rapid toggling
        targetView.postDelayed({ targetView.isClickable = true }, delay)
    }
}
