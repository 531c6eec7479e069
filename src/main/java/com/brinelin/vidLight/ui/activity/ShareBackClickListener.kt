/*
 * Handles the back button by disabling the view, running ShareActivity.onBackPressed to release
 * the player and finish, and re-enabling the view after delayMillis.
 */
package com.brinelin.vidLight.ui.activity

import android.view.View

class ShareBackClickListener(private val target: View, private val delayMillis: Long, private val activity: ShareActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        target.isClickable = false;
        activity.onBackPressed()

        target.postDelayed(object : Runnable {
            override fun run() {
                target.isClickable = true;
            }
        }, delayMillis)
    }
}
