/*
 * Opens the sticker panel. It logs EditInterfaceStickerClick, pauses playback, shows
 * stickerFragment and animates the video container. It follows the same steps and lockout as the
 * canvas, filter and music listeners.
 */
package com.brinelin.vidLight.ui.activity

import android.view.View

import app.analytics.AnalyticsLogger

class StickerClickListener(
    private val targetView: View,
    private val delay: Long,
    private val activity: MainActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Disable the button
        targetView.isClickable = false

        AnalyticsLogger.logEvent("EditInterfaceStickerClick", HashMap())

        MainActivity.pauseVideo(activity)
        MainActivity.showFragment(activity, activity.stickerFragment)
        MainActivity.animateVideoContainer(activity, true)

        // Re-enable after the delay
        targetView.postDelayed({ targetView.isClickable = true }, delay)
    }
}
