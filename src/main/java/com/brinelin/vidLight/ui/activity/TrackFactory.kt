package com.brinelin.vidLight.ui.activity

import app.music.edit.TrackFragment

object TrackFactory : Function0<TrackFragment> {
	/**
	 * Returns a new TrackFragment on every call; nothing is cached.
	 */
	override fun invoke() = TrackFragment()
}
