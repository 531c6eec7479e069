/*
 * Supplies a new EffectFragment each time it is invoked as a no-argument function.
 */
package com.brinelin.vidLight.ui.activity

import app.music.edit.EffectFragment

object EffectFragmentFactory : Function0<EffectFragment> {
	override fun invoke() = EffectFragment()
}
