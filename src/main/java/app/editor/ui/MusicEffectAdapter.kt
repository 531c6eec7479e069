/*
 * Binds one row per music effect: the cover, name, duration, VIP badge, and the downloaded and
 * downloading state of the add button. Click handling lives in separate listeners that receive the
 * holder and reach this adapter's callbacks through it, and the download consumers later find the
 * row by its tag. Every value is set again on each bind, which matters because rows are recycled
 * between effects.
 */
package app.editor.ui

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.MusicEffect
import app.media.AppUtils
import app.media.PreferenceStoreImpl
import app.media.isVip
import app.effect.download.MusicStorage

class MusicEffectAdapter(private val musicEffects: List<MusicEffect>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The add listener invokes this when the effect is already downloaded, and the group adapter
     * copies it in at bind.
     */
    var onMusicSelected: ((MusicEffect) -> Unit)? = null
    var onMusicPreview: ((MusicEffect) -> Unit)? = null

    inner class MusicEffectViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Gives listeners that hold only the view holder a way back to this adapter's callbacks.
         */
        val adapter: MusicEffectAdapter
            get() = this@MusicEffectAdapter
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as MusicEffectViewHolder
        val effect = musicEffects[position]
        holder.itemView.apply {
            // The tag lets download callbacks check the view still shows this effect
            tag = effect.name
            Glide.with(this).load(effect.coverUrl)
                .placeholder(R.drawable.editory_photo_video_item_shape_bg)
                .apply(RequestOptions().transform(RoundedCorners(SizeUtils.dp2px(5f))))
                .into(findViewById<ImageView>(R.id.iv_music_colver))
            findViewById<View>(R.id.iv_music_colver).setOnClickListener(
                MusicEffectClickListener(
                    holder,
                    effect
                )
            )
            findViewById<TextView>(R.id.tv_music_name).text = effect.name
            // Selected marks a downloaded effect, and the success consumer sets the same state
            // when a download completes.
            findViewById<ImageView>(R.id.iv_add_to_music).isSelected =
                MusicStorage.isMusicDownloaded(effect)
            // The add click marks the name when a download starts, so a row rebound mid-download
            // keeps its spinner, and a row rebound to another effect shows its add button again.
            val downloading = MusicStorage.activeDownloads.contains(effect.name)
            findViewById<ProgressBar>(R.id.progress_loading).visibility =
                if (downloading) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.iv_add_to_music).visibility =
                if (downloading) View.INVISIBLE else View.VISIBLE
            // The spinner is tinted with the main color through a multiply filter.
            val colorFilter = PorterDuffColorFilter(
                AppUtils.getColorCompat(
                    resources,
                    R.color.main_color
                ), PorterDuff.Mode.MULTIPLY
            )
            findViewById<ProgressBar>(R.id.progress_loading).indeterminateDrawable.colorFilter =
                colorFilter
            // The stored time is multiplied by 1000 before formatting, so 30 is passed as 30000.
            findViewById<TextView>(R.id.tv_music_duration).text =
                AppUtils.formatDuration(effect.time * 1000)
            // This follows the same rule the add listener applies, so a badge here means a tap
            // opens the VIP screen instead of downloading.
            findViewById<ImageView>(R.id.iv_music_vip).visibility =
                if (effect.price > 0 && !PreferenceStoreImpl.isVip) View.VISIBLE else View.GONE
            // Listeners are created again on each bind so they capture the effect this row now
            // shows.
            findViewById<ImageView>(R.id.iv_add_to_music).setOnClickListener(
                MusicAddClickListener(
                    this,
                    holder,
                    effect
                )
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        MusicEffectViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.editory_music_effect_item, parent, false)
        )

    override fun getItemCount(): Int = musicEffects.size
}
