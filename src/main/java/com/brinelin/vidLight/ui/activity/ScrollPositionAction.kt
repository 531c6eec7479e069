/*
 * Timeline scroll callback for MainActivity, chosen by type. Type 0 maps the scroll offset to a
 * 0..1 fraction, sets renderer progress and publishes the position in milliseconds of duration to
 * the view model. Type 1 pauses the video, and any other type throws.
 */
package com.brinelin.vidLight.ui.activity

import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.FXHorizontalScrollView

class ScrollPositionAction(val type: Int, val owner: Any) : Function0<Unit> {
	override fun invoke() {
		if (type == 0) {
			val activity = owner as MainActivity
			val scroll = activity.findViewById<FXHorizontalScrollView>(R.id.scroll_duration)
			// Clamped to 0..1; scrollX 250 over offset 1000 gives 0.25, and duration 20000 then
			// gives position 5000.
			var percent = scroll.scrollX * 1f / activity.durationScrollOffset
			if (percent < 0) {
				percent = 0f
			} else if (percent > 1) {
				percent = 1f
			}
			val renderer = activity.videoRender
			// Renderer progress and the LiveData position are set from the same clamped fraction,
			// so preview and observers agree.
			renderer.setPlaybackProgress(percent)
			val viewModel = activity.viewModel
			viewModel.currentPositionLiveData.value = (percent * activity.editModelValue.duration).toInt()
		} else if (type == 1) {
			// Pauses when the scroll callback fires as type 1.
			MainActivity.pauseVideo(owner as MainActivity)
		} else {
			throw NullPointerException()
		}
	}
}
