package com.brinelin.vidLight.ui.activity

import android.content.Intent
import android.view.View
import app.analytics.AnalyticsLogger

class HomeClickListener(private val target: View, private val delayMillis: Long, private val activity: ShareActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        target.isClickable = false;

        AnalyticsLogger.logEvent("ShareInterHome", HashMap())
        // HomeActivity is started only from the action passed to c on interstitialGate()'s result.
        // Clickability is restored after delayMillis either way.
        activity.interstitialGate()
            .c(object : h.a.u.a {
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
