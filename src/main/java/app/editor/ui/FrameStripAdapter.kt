/*
 * Fills a list with a fixed number of frame thumbnails. Each bind asks AppConfig.framePath for the
 * file of that position and loads it with Glide into the item's ImageView at the item's current
 * size. Nothing changes after construction, so a different frame count needs a new adapter.
 */
package app.editor.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.media.AppConfig
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.brinelin.vidLight.R

/**
 * Shows frameCount thumbnails, one per position, each loaded from AppConfig.framePath(position).
 */
class FrameStripAdapter(
    val frameCount: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set once in the constructor, so the item count never changes.
     */
    override fun getItemCount(): Int = frameCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val frameItem = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_video_frame, parent, false)
        return FrameViewHolder(frameItem)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as FrameViewHolder

        val itemView = holder.itemView

        val url = AppConfig.framePath(position)

        Glide.with(itemView)
            .asDrawable()
            .load(url)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(itemView.width, itemView.height)
            .into(itemView.findViewById<ImageView>(R.id.iv_frame))
    }

    class FrameViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
