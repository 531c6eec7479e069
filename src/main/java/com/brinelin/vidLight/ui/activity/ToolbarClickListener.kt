/*
 * Click handler for MainActivity toolbar buttons, chosen by type. Type 0 logs and shows the exit
 * dialog, and type 1 toggles playback through the view model. Type 2 deletes the selected sticker,
 * and any other type throws.
 */
package com.brinelin.vidLight.ui.activity

import android.view.View
import android.widget.ImageButton

import app.analytics.AnalyticsLogger

import com.brinelin.vidLight.R
import com.xiaopo.flying.sticker.StickerView

import java.util.HashMap

class ToolbarClickListener(val type: Int, val owner: Any) : View.OnClickListener {
	override fun onClick(v: View?) {
		if (type == 0) {
			AnalyticsLogger.logEvent("EditInterfaceBackClick", HashMap())
			(owner as MainActivity).showExitDialog()
		} else if (type == 1) {
			val activity = owner as MainActivity
			// The controller's selected state is copied straight into isPlaying; PlaybackObserver
			// reacts by playing on true or pausing on false.
			activity.viewModel.isPlaying.value = activity.findViewById<ImageButton>(R.id.ib_video_controller).isSelected
		} else if (type == 2) {
			val activity = owner as MainActivity
			// Nothing happens if the sticker view is missing or no sticker is current.
			val stickerView = activity.findViewById<StickerView?>(R.id.sticker_view)
			if (stickerView != null) {
				val currentSticker = stickerView.currentSticker
				if (currentSticker != null) {
					MainActivity.removeSticker(activity, currentSticker)
					activity.updateDeleteIcon()
				}
			}
		} else {
			throw NullPointerException()
		}
	}
}
