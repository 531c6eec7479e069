/*
 * Handles taps on the share screen's home button. It disables the tapped view and logs an
 * analytics event. It then subscribes to the activity's completable so that HomeActivity opens
 * when that completes, and re-enables the view after delayMillis so quick repeat taps are ignored.
 */
package com.brinelin.vidLight.ui.activity

import android.content.Intent
import android.view.View
import app.analytics.AnalyticsLogger
import io.reactivex.functions.Action

class HomeClickListener(private val target: View, private val delayMillis: Long, private val activity: ShareActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        target.isClickable = false;

        AnalyticsLogger.logEvent("ShareInterHome", HashMap())
        // HomeActivity is started only from the action subscribed to buildCompletable().
        // Clickability is restored after delayMillis either way.
        activity.buildCompletable()
            .subscribe(object : Action {
                override fun run() {
                    activity.startActivity(Intent(activity, HomeActivity::class.java))
                }
            })

        target.postDelayed(object : Runnable {
            override fun run() {
                target.isClickable = true;
            }
        }, delayMillis)
    }
}
