/*
 * Handles a tap on the crown view by logging an analytics event and opening GetVipActivity from
 * the main edit screen. The view stays unclickable for delayMillis after each tap and is then
 * re-enabled by a posted runnable.
 */
package com.brinelin.vidLight.ui.activity

import android.view.View

import app.analytics.AnalyticsLogger

import java.util.HashMap

class CrownClickListener : View.OnClickListener {

	val crownView: View

	val delayMillis: Long

	val activity: MainActivity

	constructor(crownView: View, delayMillis: Long, activity: MainActivity) {
		this.crownView = crownView
		this.delayMillis = delayMillis
		this.activity = activity
	}

	override fun onClick(v: View?) {
		// Turned off before the launch, so further taps are ignored until the delayed runnable
		// below restores it.
		crownView.isClickable = false
		AnalyticsLogger.logEvent("EditInterfaceCrownClick", HashMap())
		GetVipActivity.launch(activity, "MainEditInterface")
		crownView.postDelayed({
			crownView.isClickable = true
		}, delayMillis)

	}
}
