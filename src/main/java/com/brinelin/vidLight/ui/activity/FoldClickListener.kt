package com.brinelin.vidLight.ui.activity

import android.view.View
import android.widget.ImageView

import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.TopAlbumSelectView

/**
 * FoldClickListener - Click listener for the fold (expand/collapse) indicator
 *
 * Toggles the album selection view visibility when clicked and updates
 * the button's selected state.
 *
 * @property targetView The view being clicked (for debouncing)
 * @property delay The delay in milliseconds to prevent double-clicks
 * @property activity The SelectVideoActivity instance for UI access
 */
class FoldClickListener(
    private val targetView: View,
    private val delay: Long,
    private val activity: SelectVideoActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Disable click and re-enable after delay to prevent rapid toggling
        targetView.isClickable = false

        // Get the fold icon reference
        val foldIcon = activity.findViewById<ImageView>(R.id.iv_fold)

        // Toggle album selection view and update icon state based on new visibility
        val topAlbumSelectView = activity.findViewById<TopAlbumSelectView>(R.id.top_album_select_view)
        // shown is read before toggling, so the icon ends up matching the panel's new state.
        // TitleClickListener repeats this logic. Both must change together or the icon and panel
        // can disagree.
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
