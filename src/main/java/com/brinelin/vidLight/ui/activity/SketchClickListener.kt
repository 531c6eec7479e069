/*
 * Handles the sketch button. After logging an event, it runs SnapshotSource over the activity's
 * videoRender on an IO thread. The result goes to SketchLaunchConsumer and any error goes to
 * ErrorToastConsumer, both on the main thread. Unlike the panel listeners, it neither pauses the
 * video nor shows a fragment.
 */
package com.brinelin.vidLight.ui.activity

import android.view.View

import app.render.task.SnapshotSource
import app.callbacks.ErrorToastConsumer
import app.callbacks.SketchLaunchConsumer
import app.analytics.AnalyticsLogger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SketchClickListener(
    private val targetView: View,
    private val delay: Long,
    private val activity: MainActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Disable the button
        targetView.isClickable = false

        AnalyticsLogger.logEvent("EditInterfaceSketchClick", HashMap())

        // The button unlocks after delay even if the snapshot is still running.
        val videoRender = activity.videoRender
        // Run the snapshot source in the background and deliver the result on the main thread
        Observable.create(SnapshotSource(videoRender))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                SketchLaunchConsumer(activity),
                ErrorToastConsumer(activity)
            )

        // Re-enable after the delay
        targetView.postDelayed({ targetView.isClickable = true }, delay)
    }
}
