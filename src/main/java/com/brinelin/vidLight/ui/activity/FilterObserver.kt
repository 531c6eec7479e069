/*
 * Observes a filter LiveData for MainActivity, with type picking the action. Type 0 queues a
 * FilterRangeTask from the current playback position and clears draftName; type 1 stores the LUT
 * name and queues a LutBitmapUpdater. Both go through glSurfaceView.queueEvent, so the GL work
 * runs on the render thread.
 */
package com.brinelin.vidLight.ui.activity

import androidx.lifecycle.Observer

import app.render.task.FilterRangeTask
import app.render.task.LutBitmapUpdater

class FilterObserver<T>(val type: Int, val owner: Any) : Observer<T> {
	override fun onChanged(value: T) {
		if (type == 0) {
			val filterId = value as String
			val activity = owner as MainActivity
			val renderer = activity.videoRender
			val startTime = activity.viewModel.getCurrentPosition()
			renderer.glSurfaceView.queueEvent(FilterRangeTask(renderer, filterId, startTime))
			activity.viewModel.draftName = ""
		} else if (type == 1) {
			val lutFilterName = value as String
			val renderer = (owner as MainActivity).videoRender
			renderer.lutFilterName = lutFilterName
			renderer.glSurfaceView.queueEvent(LutBitmapUpdater(renderer, lutFilterName))
		} else {
			// Any type other than 0 or 1 throws when a value arrives.
			throw NullPointerException()
		}
	}
}
