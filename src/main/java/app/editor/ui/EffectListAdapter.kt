/*
 * Shows each FilterType as a card with a GIF cover, its name and an optional name container.
 * Positions 0 to 2 are free, and later positions are locked unless PreferenceStoreImpl.isVip is
 * true. A long press on an unlocked card passes the filter to listener.onEffectSelected and sets
 * tracking. The touch listener then calls stopTracking once when that press ends. A tap or long
 * press on a locked card opens GetVipActivity with "filter". The caller must fill coverIds in
 * parallel with effectList.
 */
package app.editor.ui

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.filter.FilterType
import app.media.PreferenceStoreImpl
import app.media.isVip
import com.bumptech.glide.Glide
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.GetVipActivity

class EffectListAdapter(
    private val effectList: MutableList<FilterType>,
    private val showNameContainer: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the selection on a long press and stopTracking when that press is released or
     * cancelled; while null, both events are dropped.
     */
    var listener: EffectListener? = null
    /**
     * GIF resource ids indexed by adapter position; it starts empty, so it needs an entry for
     * every bound position or the lookup in onBindViewHolder throws.
     */
    val coverIds = ArrayList<Int>()
    /**
     * One flag shared by all items: set only by a long press on an unlocked effect, so a release
     * after a plain tap or a locked press sends no stopTracking.
     */
    private var tracking = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val effectItem = LayoutInflater.from(parent.context).inflate(R.layout.item_video_effect, parent, false)
        return EffectViewHolder(effectItem)
    }

    override fun getItemCount(): Int = effectList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as EffectViewHolder

        val filterType = effectList[position]

        val itemView = holder.itemView

        val iv_bg = itemView.findViewById<ImageView>(R.id.iv_bg)
        iv_bg.background = ResourcesCompat.getDrawable(itemView.resources, R.drawable.bg_video_clip_1, null)

        val nameContainer = itemView.findViewById<ConstraintLayout>(R.id.cl_name_container)
        nameContainer.visibility = if (showNameContainer) View.VISIBLE else View.GONE

        // The cover is a GIF from coverIds, sized to a square of the item's width.
        Glide.with(itemView)
            .asGif()
            .load(coverIds[holder.layoutPosition])
            .placeholder(R.drawable.ic_image_thumb_error)
            .override(holder.itemView.width, holder.itemView.width)
            .into(itemView.findViewById<ImageView>(R.id.iv_cover))

        val vipLabel = itemView.findViewById<ImageView>(R.id.iv_vip)
        // Example: position 3 with isVip false shows the badge; position 2 never does.
        vipLabel.visibility = if (position > 2 && !PreferenceStoreImpl.isVip) View.VISIBLE else View.GONE

        // Returning true consumes the long press, so no click follows it on release.
        itemView.setOnLongClickListener {
            if (position > 2 && !PreferenceStoreImpl.isVip) {
                GetVipActivity.launch(itemView.context, "filter")
            } else {
                listener?.onEffectSelected(filterType)
                tracking = true
            }
            true
        }

        // A tap does nothing on unlocked items; they are applied only by long press.
        itemView.setOnClickListener {
            if (position > 2 && !PreferenceStoreImpl.isVip) {
                GetVipActivity.launch(itemView.context, "filter")
            }
        }

        // Returns false so the view still handles the event and click and long-click detection
        // keep working; the listener only watches for the press ending.
        itemView.setOnTouchListener { _, event ->
            when (event?.action) {
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (tracking) {
                        listener?.stopTracking()
                        tracking = false
                    }
                }
            }
            false
        }

        val effectName = itemView.findViewById<TextView>(R.id.tv_effectName)
        effectName.text = filterType.name
    }

    /**
     * Holds no view references; every bind looks its views up again with findViewById.
     */
    inner class EffectViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Callbacks come in pairs: each onEffectSelected is followed by one stopTracking when the
     * finger lifts or the gesture is cancelled.
     */
    interface EffectListener {
        fun onEffectSelected(filterType: FilterType)
        fun stopTracking()
    }
}
