/*
 * Shows media thumbnails and tracks one selected row. Each bind loads the thumbnail with Glide and
 * shows a duration label only for videos. For the row at selectedPosition, it also starts the
 * selection animation and reloads a blurred thumbnail. A click stores the tapped position in
 * selectedPosition, reports the item through onMaterialSelected, and rebinds every row, so the old
 * selection is cleared on the next bind pass.
 */
package app.editor.ui

import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.toDurationText
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.VideoMaterialInfo
import jp.wasabeef.glide.transformations.BlurTransformation

class MaterialAdapter(private val materialUriList: List<VideoMaterialInfo>, val enabled: Boolean = false)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set by the host and called on every row click with the tapped item, before the list is
     * redrawn.
     */
    var onMaterialSelected: ((VideoMaterialInfo) -> Unit)? = null
    /**
     * Index of the selected row; -1 matches no bind position, so no row is drawn as selected.
     */
    var selectedPosition = -1

    inner class MaterialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adapter: MaterialAdapter
            get() = this@MaterialAdapter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_material, parent, false)
        return MaterialViewHolder(view)
    }

    override fun getItemCount(): Int = materialUriList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MaterialViewHolder
        // Rows are recycled, so the label is hidden first and shown again only for video items;
        // otherwise a reused row could keep an earlier video's duration.
        viewHolder.itemView.findViewById<TextView>(R.id.tv_video_duration).visibility = View.GONE

        val materialInfo = materialUriList[position]
        // Requests the image at the row's current measured width and height.
        Glide.with(holder.itemView).load(materialInfo.uri)
            .override(holder.itemView.width, holder.itemView.height)
            .placeholder(R.drawable.icon_place_holder).into(holder.itemView.findViewById(R.id.iv_clover))

        if (materialInfo.isVideo) {
            holder.itemView.findViewById<TextView>(R.id.tv_video_duration).text = materialInfo.videoDuration.toDurationText()
            holder.itemView.findViewById<TextView>(R.id.tv_video_duration).visibility = View.VISIBLE
        }

        // Reset before the selection check for the same recycling reason, so only the selected row
        // ends with the indicator visible.
        holder.itemView.findViewById<ImageView>(R.id.iv_selected).visibility = View.GONE
        holder.itemView.findViewById<ImageView>(R.id.iv_selected).isSelected = false
        if (position == selectedPosition) {
            // The animation drawable is set as the background and started again on each bind of
            // the selected row.
            holder.itemView.findViewById<ImageView>(R.id.iv_selected).setBackgroundResource(R.drawable.anim_material)
            (holder.itemView.findViewById<ImageView>(R.id.iv_selected).background as AnimationDrawable).start()
            selectedPosition = position
            holder.itemView.findViewById<ImageView>(R.id.iv_selected).visibility = View.VISIBLE

            // The selected row reloads its thumbnail with the blur transform at 4dp in
            // pixels, for example 12px at density 3.
            Glide.with(holder.itemView).load(materialInfo.uri).transform(BlurTransformation(SizeUtils.dp2px(4f)))
                .override(holder.itemView.findViewById<ImageView>(R.id.iv_clover).width, holder.itemView.findViewById<ImageView>(R.id.iv_clover).height)
                .into(holder.itemView.findViewById(R.id.iv_clover))
        }

        holder.itemView.setOnClickListener(object : ClickListener(500) {
            override fun performClick(v: View) {
                super.performClick(v)
                // Tapping the row that is already selected reports it again, so the listener can
                // pause or resume it.
                if (position != selectedPosition) {
                    selectedPosition = position
                }
                onMaterialSelected?.invoke(materialInfo)
                // Rebinding all rows, not only the old and new positions, is what removes the
                // indicator and blur from the previously selected row.
                notifyDataSetChanged()
            }
        })
    }
}
