/*
 * Lists project thumbnails behind one leading item that has its own layout and no image. Bind
 * resets each thumbnail row to the unselected look, then applies the selected look when the row
 * matches selectedPosition, which ThumbnailSelectClickListener changes. Click handling is split
 * between that listener and ThumbnailClickHandler. Row size is fixed in onCreateViewHolder as a
 * share of the screen width.
 */
package app.editor.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinelin.vidLight.R

/**
 * Entries of projectPaths are loaded as images. Adapter position p shows entry p - 1, because
 * position 0 is an extra leading item.
 */
class VideoThumbnailAdapter(val projectPaths: MutableList<String>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This starts at 0, the leading item, which bind never draws as selected, so no thumbnail
     * starts out selected.
     */
    var selectedPosition = 0

    var listener: ThumbnailActionListener? = null

    inner class VideoThumbnailViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val adapter: VideoThumbnailAdapter
            get() = this@VideoThumbnailAdapter
    }

    interface ThumbnailActionListener {
        fun onThumbnailSelected(projectPath: String)
        fun onThumbnailCleared()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as VideoThumbnailViewHolder
        holder.itemView.apply {
            // Position 0 is the leading item without a thumbnail
            if (position != 0) {
                // A recycled row may still carry the selected look, so it is cleared before the
                // check below.
                findViewById<ImageView>(R.id.iv_blur).visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.cl_delete).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.iv_more).visibility = View.VISIBLE
            } else {
                // This leaves only the apply block, so the leading item still gets the item click
                // handler below.
                return@apply
            }
            if (holder.adapter.selectedPosition == position) {
                findViewById<ImageView>(R.id.iv_blur).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.cl_delete).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_more).visibility = View.GONE
            }
            isSelected = holder.adapter.selectedPosition == position
            // The image is sized to the current size of iv_blur but drawn into iv_frame.
            Glide.with(this).load(holder.adapter.projectPaths[position - 1])
                .placeholder(R.drawable.editory_photo_video_item_shape_bg)
                .override(
                    findViewById<ImageView>(R.id.iv_blur).width,
                    findViewById<ImageView>(R.id.iv_blur).height
                )
                .into(findViewById<ImageView>(R.id.iv_frame))
            findViewById<ImageView>(R.id.iv_more).setOnClickListener(
                ThumbnailSelectClickListener(
                    this,
                    holder,
                    position
                )
            )
            // Handler kind 0 serves the delete button, kind 1 the item itself
            holder.itemView.findViewById<ConstraintLayout>(R.id.cl_delete).setOnClickListener(
                ThumbnailClickHandler(0, position, holder)
            )
        }
        // This is set for every position, including 0, using the position captured at this bind.
        holder.itemView.setOnClickListener(
            ThumbnailClickHandler(
                1, position, holder
            )
        )

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0, the leading item, inflates the cross layout, and all other types inflate
        // the thumbnail layout.
        val view = if (viewType == 0) LayoutInflater.from(parent.context)
            .inflate(R.layout.editory_video_cross_thumbnail_item, parent, false) else
            LayoutInflater.from(parent.context)
                .inflate(R.layout.editory_video_thumbnail_item, parent, false)
        // Width is 142/360 of the screen and height keeps a 142:182 ratio, both using integer
        // division; a 1080 px screen gives 426 by 546 px.
        val width = parent.resources.displayMetrics.widthPixels * 142 / 360
        view.layoutParams.apply {
            this.width = width
            height = width * 182 / 142
        }
        return VideoThumbnailViewHolder(view)
    }

    /**
     * One more than projectPaths, for the leading item.
     */
    override fun getItemCount(): Int = projectPaths.size + 1

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }
}
