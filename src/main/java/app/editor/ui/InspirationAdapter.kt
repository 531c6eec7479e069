/*
 * Shows feature videos as cards that scale with the screen width, each loading its homegifUrl with
 * Glide. A tap reports the card's current adapter position through onItemClick, and the caller
 * maps it back to the list.
 */
package app.editor.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.FeatureVideoModel

class InspirationAdapter(
    private val featureVideos: List<FeatureVideoModel>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the position, not the model; while null, taps are ignored.
     */
    var onItemClick: ((Int) -> Unit)? = null

    override fun getItemCount(): Int = featureVideos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_feature_video, parent, false)

        val displayMetrics = parent.resources.displayMetrics
        // The width is 142/360 of the screen width, and the height keeps a 142:182 ratio. Example:
        // 1080 px gives 1080*142/360 = 426 and 426*182/142 = 546. Integer division rounds down at
        // each step.
        val width = displayMetrics.widthPixels * 142 / 360
        val height = width * 182 / 142

        // Inflating with a parent gives non-null layoutParams, so they can be resized in place
        // before the holder is returned.
        view.layoutParams.width = width
        view.layoutParams.height = height

        return FeatureVideoViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as FeatureVideoViewHolder

        val feature = featureVideos[position]

        val itemView = holder.itemView

        Glide.with(itemView)
            .load(feature.homegifUrl)
            .placeholder(R.drawable.preference_notification_icon)
            .centerCrop()
            .override(itemView.findViewById<ImageView>(R.id.iv_frame).width, itemView.findViewById<ImageView>(R.id.iv_frame).height)
            .into(itemView.findViewById<ImageView>(R.id.iv_frame))

        itemView.setOnClickListener {
            // layoutPosition is read at click time, so it reflects where the item sits now rather
            // than where it was bound.
            onItemClick?.invoke(holder.layoutPosition)
        }
    }

    inner class FeatureVideoViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
