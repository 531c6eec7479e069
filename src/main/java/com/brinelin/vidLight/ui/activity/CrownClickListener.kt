package com.brinelin.vidLight.ui.activity

import android.view.View

import app.analytics.AnalyticsLogger

import java.util.HashMap

class CrownClickListener : View.OnClickListener {

	val iapBtnClickable: View

	val delayMillis: Long

	val activity: MainActivity

	constructor(iapBtnClickable: View, delayMillis: Long, activity: MainActivity) {
		this.iapBtnClickable = iapBtnClickable
		this.delayMillis = delayMillis
		this.activity = activity
	}

	override fun onClick(v: View?) {
		// Kept unclickable for delayMillis, so rapid taps cannot open GetVipActivity twice.
		iapBtnClickable.isClickable = false
		AnalyticsLogger.logEvent("EditInterfaceCrownClick", HashMap())
		GetVipActivity.launch(activity, "MainEditInterface")
		iapBtnClickable.postDelayed({
			iapBtnClickable.isClickable = true
		}, delayMillis)

	}
}
