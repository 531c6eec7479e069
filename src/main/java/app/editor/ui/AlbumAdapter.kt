/*
 * Binds a list of AlbumModel entries to item_alubm rows, showing each album's first image, its
 * name and its item count. Clicks go through AlbumClickListener, which reaches this adapter via
 * the view holder and calls itemClickListener. That callback can be set or replaced at any time,
 * because it is read on each click rather than at bind time.
 */
package app.editor.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.AlbumModel

class AlbumAdapter(val albumsList: List<AlbumModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * If this is null, clicks on album rows are ignored.
     */
    var itemClickListener: ((AlbumModel) -> Unit)? = null
    override fun getItemCount(): Int = albumsList.size
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val albumViewHolder = holder as AlbumViewHolder
        val item = albumsList[position]
        with(albumViewHolder.itemView) {
            // Empty albums load the placeholder drawable itself, so Glide still replaces any image
            // left from a recycled row.
            if (item.uriList.isNotEmpty()) {
                Glide.with(this)
                    .load(item.uriList[0].uri)
                    .placeholder(R.drawable.shape_loading_shadow)
                    .into(findViewById<ImageView>(R.id.iv_clover))
            } else {
                Glide.with(this)
                    .load(R.drawable.shape_loading_shadow)
                    .into(findViewById<ImageView>(R.id.iv_clover))
            }
            findViewById<TextView>(R.id.tv_album_name).text = item.albumName
            // Shows the number of URIs in the album, for example "12" for twelve entries.
            findViewById<TextView>(R.id.tv_alubm_content_num).text = item.uriList.size.toString()
            // A new listener is attached on every bind, so a recycled row always reports the album
            // it currently shows.
            setOnClickListener(AlbumClickListener(albumViewHolder, item))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AlbumViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_alubm, parent, false))

    /**
     * An inner class, so the holder can expose its owning adapter to listeners that only receive
     * the holder.
     */
    inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adapter: AlbumAdapter
            get() = this@AlbumAdapter
    }
}
