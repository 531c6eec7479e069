/*
 * Lists music entries followed by a trailing import slot. When the list is empty, it shows only a
 * full-size empty-state view with an import button. getItemViewType picks 0 for the empty view, 1
 * for a music row and 2 for the trailing slot. onCreateViewHolder inflates a layout per type, and
 * onBindViewHolder wires the buttons by holder class and position. Each button is disabled for 500
 * ms after a tap.
 */
package app.editor.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.AppUtils
import com.bumptech.glide.Glide
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.MusicEffect

class MusicImportAdapter(
    private val musicList: List<MusicEffect>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Fired by iv_add_to_music, while onAddClick is fired by tapping iv_cover; onImportClick is
     * fired by btn_import_music in either the empty view or the trailing slot.
     */
    var onItemClick: ((MusicEffect) -> Unit)? = null
    var onAddClick: ((MusicEffect) -> Unit)? = null
    var onImportClick: (() -> Unit)? = null

    /**
     * Example: 3 tracks give 4 items, and 0 tracks give 1.
     */
    override fun getItemCount(): Int {
        // If there are items, add 1 for the import button; otherwise, just show the import button
        return if (musicList.isNotEmpty()) musicList.size + 1 else 1
    }

    override fun getItemViewType(position: Int): Int {
        // Example with 3 tracks: positions 0 to 2 give 1 and position 3 gives 2; with no tracks,
        // position 0 gives 0.
        return if (musicList.isEmpty()) 0 else if (position < musicList.size) 1 else 2
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Types 1 and 2 both use MusicViewHolder, so position, not holder class, separates music
        // rows from the trailing import slot.
        if (holder is MusicViewHolder) {
            if (position < musicList.size) {
                val musicItem = musicList[position]
                val itemView = holder.itemView

                Glide.with(itemView)
                    .load(musicItem.downloadUrl)
                    .placeholder(R.drawable.ic_image_thumb_error)
                    .into(itemView.findViewById<ImageView>(R.id.iv_cover))

                // Set music name
                val musicName = itemView.findViewById<TextView>(R.id.tv_import_music_name)
                musicName.text = musicItem.name

                // Set duration
                val duration = itemView.findViewById<TextView>(R.id.tv_duration)
                // time is multiplied by 1000 before formatting; for example, time 65 is passed as
                // 65000.
                duration.text = AppUtils.formatDuration(musicItem.time * 1000)

                val iv_cover = itemView.findViewById<ImageView>(R.id.iv_cover)
                iv_cover.setOnClickListener {

                    // 500 毫秒内只能点一次
                    iv_cover.isClickable = false
                    onAddClick?.invoke(musicItem)
                    iv_cover.postDelayed({
                        iv_cover.isClickable = true
                    }, 500)
                }

                val iv_add_to_music = itemView.findViewById<ImageView>(R.id.iv_add_to_music)
                iv_add_to_music.setOnClickListener {
                    // 500 毫秒内只能点一次
                    iv_add_to_music.isClickable = false
                    onItemClick?.invoke(musicItem)
                    iv_add_to_music.postDelayed({
                        iv_add_to_music.isClickable = true
                    }, 500)
                }
            } else {
                // Handle the import button
                val itemView = holder.itemView
                // Reached only at position == musicList.size, the type 2 slot, so that layout must
                // contain btn_import_music.
                val importButton = itemView.findViewById<TextView>(R.id.btn_import_music)
                importButton.setOnClickListener {
                    // 500 毫秒内只能点一次
                    importButton.isClickable = false
                    onImportClick?.invoke()
                    importButton.postDelayed({
                        importButton.isClickable = true
                    }, 500)
                }
            }
        } else {
            // Only the type 0 empty view lands here, since ImportButtonViewHolder is created for
            // no other type.
            val itemView = holder.itemView
            val importButton = itemView.findViewById<TextView>(R.id.btn_import_music)
            importButton.setOnClickListener {
                // 500 毫秒内只能点一次
                importButton.isClickable = false
                onImportClick?.invoke()
                importButton.postDelayed({
                    importButton.isClickable = true
                }, 500)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val importView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_music_import_empty, parent, false)
            // Replaces the inflated params with MATCH_PARENT in both directions, so the empty
            // state fills the whole list.
            importView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The same view is passed twice, so the view property and itemView refer to one
            // object.
            return ImportButtonViewHolder(importView, importView)
        } else if (viewType == 2) {
            // The trailing import slot uses item_music_list, while music rows use item_music.
            val musicItem = LayoutInflater.from(parent.context).inflate(R.layout.item_music_list, parent, false)
            return MusicViewHolder(musicItem)
        } else {
            val musicItem = LayoutInflater.from(parent.context).inflate(R.layout.item_music, parent, false)
            return MusicViewHolder(musicItem)
        }
    }

    inner class MusicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class ImportButtonViewHolder(val view: View, itemView: View) : RecyclerView.ViewHolder(itemView)
}
