/*
 * Handles the back arrow by calling the activity's onBackPressed, which logs AlbumBackClick, and
 * keeps the arrow unclickable for delay milliseconds so repeated taps cannot stack.
 */
package com.brinelin.vidLight.ui.activity

import android.view.View

class BackClickListener(
    private val targetView: View,
    private val delay: Long,
    private val activity: SelectVideoActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Disable the button
        targetView.isClickable = false

        activity.onBackPressed()

        // Re-enable after the delay
        targetView.postDelayed({ targetView.isClickable = true }, delay)
    }
}
