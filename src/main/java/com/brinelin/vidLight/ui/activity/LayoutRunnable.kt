/*
 * Runs one of two layout fixes on MainActivity, chosen by type. Type 0 pads the duration strip,
 * and type 1 sizes the function container from two other views. Any other type throws.
 */
package com.brinelin.vidLight.ui.activity

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.ScreenUtils
import com.brinelin.vidLight.R

class LayoutRunnable(val type: Int, val owner: Any) : Runnable {
	override fun run() {
		if (type == 0) {
			val activity = owner as MainActivity
			// Example: a 1080 px screen and a 40 px thumb give 500 px padding on each side.
			val w = ScreenUtils.getScreenWidth() / 2 - activity.resources.getDimensionPixelSize(R.dimen.handle_thumb_width)
			activity.findViewById<LinearLayout>(R.id.ll_duration_container).setPadding(w, 0, w, 0)
			return
		} else if (type == 1) {
			val activity = owner as MainActivity
			val flFuncContainerParams = activity.findViewById<FrameLayout>(R.id.fl_func_container).layoutParams
			// View heights read 0 until layout has happened, so this case must run after the
			// bottom container and back button have been measured.
			flFuncContainerParams.height = activity.findViewById<ConstraintLayout>(R.id.cl_bottom_container).height + activity.findViewById<ImageView>(R.id.iv_back).height
			activity.findViewById<FrameLayout>(R.id.fl_func_container).layoutParams = flFuncContainerParams
			return
		} else {
			throw NullPointerException()
		}
	}
}
