/*
 * Long press on a sticker tile: a locked effect opens the VIP screen. Otherwise, the like badge is
 * shown at once and the effect is passed to onEffectLongClick. Returning true consumes the press,
 * so no click follows it.
 */
package app.editor.ui

import android.view.View
import android.widget.ImageView
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.VideoEffect
import com.brinelin.vidLight.ui.activity.GetVipActivity

class StickerLongClickListener(private val view: View, private val holder: StickerAdapter.EffectViewHolder, private val effect: VideoEffect)
    : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        if (holder.needsUnlock(effect)) {
            GetVipActivity.launch(view.context, "EditInterfaceSticker")
        } else {
            view.findViewById<ImageView>(R.id.iv_like).visibility = View.VISIBLE
            holder.adapter.onEffectLongClick?.invoke(effect)
        }
        return true
    }

}
