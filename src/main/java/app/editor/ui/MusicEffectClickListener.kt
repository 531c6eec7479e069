/*
 * Click handler that passes its MusicEffect to the owning adapter's onMusicPreview callback, if
 * one is set.
 */
package app.editor.ui

import android.view.View
import com.brinelin.vidLight.model.MusicEffect

internal class MusicEffectClickListener(val holder: MusicEffectAdapter.MusicEffectViewHolder, val effect: MusicEffect) : View.OnClickListener {
    override fun onClick(view: View) {
        holder.adapter.onMusicPreview?.let { preview -> preview(effect) }
    }

}
