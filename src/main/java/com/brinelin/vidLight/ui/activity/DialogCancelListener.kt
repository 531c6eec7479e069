/*
 * Cancel handler for the back-tips AlertDialog: logs the cancel event and then dismisses the
 * dialog given at construction.
 */
package com.brinelin.vidLight.ui.activity

import android.view.View

import androidx.appcompat.app.AlertDialog

import app.analytics.AnalyticsLogger

import java.util.HashMap

class DialogCancelListener : View.OnClickListener {
	val dialog: AlertDialog
	constructor(dialog: AlertDialog) {
		this.dialog = dialog
	}
	override fun onClick(v: View?) {
		AnalyticsLogger.logEvent("EditInterfaceBackTipsCancel", HashMap())
		this.dialog.dismiss()
	}
}
