/*
 * Runnable that adds the current playback fraction as a position on a sticker track and redraws
 * the sticker timeline.
 */
package com.brinelin.vidLight.ui.activity

import app.edit.panel.StickerTrack
import app.edit.panel.TimelineStickerView

class PreviewRunnable : Runnable {
	val stickerTimeline: TimelineStickerView
	val activity: MainActivity
	val stickerTrack: StickerTrack
	constructor(stickerTimeline: TimelineStickerView, activity: MainActivity, stickerTrack: StickerTrack) {
		this.stickerTimeline = stickerTimeline
		this.activity = activity
		this.stickerTrack = stickerTrack
	}
	override fun run() {
		// The fraction is currentFrame over duration in floats; for example, 150 over 600 gives
		// 0.25.
		this.stickerTrack.addPosition(activity.videoRender.currentFrame.toFloat() / activity.editModelValue.duration.toFloat())
		this.stickerTimeline.invalidate()
	}
}
