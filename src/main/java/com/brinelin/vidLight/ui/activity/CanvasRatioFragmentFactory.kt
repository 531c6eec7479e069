/*
 * Supplies a new CanvasRatioFragment each time it is invoked as a no-argument function.
 */
package com.brinelin.vidLight.ui.activity

import app.music.edit.CanvasRatioFragment

object CanvasRatioFragmentFactory : Function0<CanvasRatioFragment> {
	override fun invoke() = CanvasRatioFragment()
}
