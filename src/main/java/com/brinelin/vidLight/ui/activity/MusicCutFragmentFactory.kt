/*
 * Supplies a new MusicCutFragment each time it is invoked as a no-argument function.
 */
package com.brinelin.vidLight.ui.activity

import app.music.edit.MusicCutFragment

object MusicCutFragmentFactory : Function0<MusicCutFragment> {
	override fun invoke() = MusicCutFragment()
}
