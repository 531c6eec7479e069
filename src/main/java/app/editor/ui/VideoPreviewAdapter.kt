package app.editor.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinelin.vidLight.R
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout

/**
 * Shows one item per video URL in a portrait 9:16 container, with Glide loading each URL as a
 * center-cropped drawable into a placeholder ImageView. No playback is started here; the adapter
 * only sets the aspect ratio and the still image.
 */
class VideoPreviewAdapter(
    private val videoUrls: List<String>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = videoUrls.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_preview_video, parent, false)
        return VideoViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val videoUrl = videoUrls[position]
        holder as VideoViewHolder

        val itemView = holder.itemView

        // The ratio is width over height, so 9/16 = 0.5625 gives a portrait frame whose height is
        // about 1.78 times its width.
        itemView.findViewById<AspectRatioFrameLayout>(R.id.asfl_video_container).setAspectRatio(9f / 16f)

        Glide.with(itemView)
            .asDrawable()
            .load(videoUrl)
            .placeholder(R.drawable.preference_notification_icon)
            .centerCrop()
            .override(itemView.width, itemView.height)
            .into(itemView.findViewById<ImageView>(R.id.iv_placeholder))
    }

    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
