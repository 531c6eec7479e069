/*
 * Lists video effects as sticker tiles, or one empty-state tile when the list is empty. Each tile
 * loads its cover and derives its badges from shared state. A progress card shows while the effect
 * name is in EffectStorage.activeEffects, and a VIP badge shows when the effect needs unlocking. A
 * download badge shows when it is neither downloaded nor locked, and optionally a like badge marks
 * favorites. Taps and long presses go to StickerClickListener and StickerLongClickListener, which
 * reach the host through the callbacks on the holder's adapter.
 */
package app.editor.ui

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.effect.download.EffectStorage
import app.media.PreferenceStoreImpl
import app.media.getColorCompat
import app.media.favoriteEffectList
import app.media.isVip
import com.bumptech.glide.Glide
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.VideoEffect

class StickerAdapter(val effects: ArrayList<VideoEffect>, private val showLike: Boolean = false)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Called by StickerClickListener only for an unlocked effect whose files are already
     * downloaded.
     */
    var onEffectClick: ((VideoEffect) -> Unit)? = null
    /**
     * Called by StickerLongClickListener for an effect that needs no unlocking, after it shows the
     * like badge.
     */
    var onEffectLongClick: ((VideoEffect) -> Unit)? = null

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class EffectViewHolder(itemView: View, val adapter: StickerAdapter) : RecyclerView.ViewHolder(itemView) {
        /**
         * True only when all three hold: a price above zero, a non-VIP user, and an effect name
         * not yet unlocked; a free effect never needs unlocking.
         */
        fun needsUnlock(video: VideoEffect): Boolean {
            return video.price > 0 && !PreferenceStoreImpl.isVip && !VideoEffect.isUnlocked(video.effectName)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            EffectViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sticker, parent, false), this)
        } else {
            EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_empty_sticker, parent, false))
        }
    }

    /**
     * With no effects the count is 1 so the empty-state tile still shows; three effects give 3
     * rows, none give 1.
     */
    override fun getItemCount(): Int = if (effects.isEmpty()) 1 else effects.size

    /**
     * Type 0 makes onCreateViewHolder inflate the empty tile, and type 1 an effect tile.
     */
    override fun getItemViewType(position: Int): Int = if (effects.isEmpty()) 0 else 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EffectViewHolder) {
            val video = effects[position]
            holder.itemView.tag = video.effectName
            Glide.with(holder.itemView).load(video.coverUrl).override(holder.itemView.width, holder.itemView.height)
                .placeholder(R.drawable.icon_place_holder).into(holder.itemView.findViewById(R.id.iv_effect_cover))
            holder.itemView.findViewById<ContentLoadingProgressBar>(R.id.progress_loading).indeterminateDrawable.colorFilter =
                PorterDuffColorFilter(holder.itemView.resources.getColorCompat(R.color.primary), PorterDuff.Mode.MULTIPLY)

            if (EffectStorage.activeEffects.contains(video.effectName)) {
                holder.itemView.findViewById<CardView>(R.id.cv_progress).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<CardView>(R.id.cv_progress).visibility = View.GONE
            }

            // Set before the download and like badges because both read this visibility, so a
            // locked effect shows only the VIP badge.
            holder.itemView.findViewById<ImageView>(R.id.iv_vip).visibility =
                if (holder.needsUnlock(video)) View.VISIBLE else View.GONE

            holder.itemView.findViewById<ImageView>(R.id.iv_download).visibility =
                if (!EffectStorage.isEffectDownloaded(video)
                    && holder.itemView.findViewById<ImageView>(R.id.iv_vip).visibility != View.VISIBLE
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            if (showLike) {
                holder.itemView.findViewById<ImageView>(R.id.iv_like).visibility =
                    if (PreferenceStoreImpl.favoriteEffectList.contains(video.effectName)
                        && holder.itemView.findViewById<ImageView>(R.id.iv_vip).visibility != View.VISIBLE
                    ) {
                        View.VISIBLE
                    } else View.GONE
            } else holder.itemView.findViewById<ImageView>(R.id.iv_like).visibility = View.GONE

            // New listeners are attached on every bind so they refer to the effect now bound to
            // this recycled row.
            holder.itemView.setOnClickListener(StickerClickListener(holder.itemView, holder, video))
            holder.itemView.setOnLongClickListener(StickerLongClickListener(holder.itemView, holder, video))
        }
    }
}
