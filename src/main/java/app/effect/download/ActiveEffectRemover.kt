package app.effect.download

import com.brinelin.vidLight.model.VideoEffect
import io.reactivex.functions.Action

/** Removes an effect from active downloads after processing (clean up). */
class ActiveEffectRemover(private val effect: VideoEffect) : Action {
    /**
     * Removing a name that isn't present is a no-op, so this may run after EffectUnzipper has
     * already cleared it.
     */
    override fun run() {
        EffectStorage.activeEffects.remove(effect.effectName)
    }
}
