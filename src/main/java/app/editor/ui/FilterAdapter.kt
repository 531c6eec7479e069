/*
 * Binds filter entries to item_filter rows, showing the name, a cover image from coverIds, a
 * selection state and a VIP badge. FilterClickListener reads and updates selectedPosition and
 * calls onFilterClick through the view holder's adapter reference.
 */
package app.editor.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.PreferenceStoreImpl
import app.media.isVip
import com.bumptech.glide.Glide
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.FilterModel

class FilterAdapter(val filterList: List<FilterModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Receives the tapped filter's name and the position that was selected before the tap.
     */
    var onFilterClick: ((String, Int) -> Unit)? = null
    /**
     * Starts at 0, so the first row is shown as selected until a click changes it.
     */
    var selectedPosition = 0
    /**
     * Indexed by layout position, so it needs an entry for each filter row, or binding throws an
     * out-of-bounds error.
     */
    val coverIds = ArrayList<Int>()
    override fun getItemCount(): Int = filterList.size
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val filterViewHolder = holder as FilterViewHolder
        val item = filterList[position]
        with(filterViewHolder.itemView) {
            findViewById<TextView>(R.id.tv_effectName).text = item.name
            // A row is drawn as selected only when its layout position equals selectedPosition.
            findViewById<ImageView>(R.id.iv_bg).isSelected = filterViewHolder.adapter.selectedPosition == filterViewHolder.layoutPosition
            // The cover is sized to the row's current width and height.
            Glide.with(this)
                .load(filterViewHolder.adapter.coverIds[filterViewHolder.layoutPosition])
                .override(width, height)
                .into(findViewById<ImageView>(R.id.iv_cover))
            // The VIP badge appears only for VIP filters when the user is not VIP.
            findViewById<ImageView>(R.id.iv_vip).visibility = if (item.isVip && !PreferenceStoreImpl.isVip) {
                View.VISIBLE
            } else {
                View.GONE
            }
            setOnClickListener(FilterClickListener(this, filterViewHolder, item))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FilterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false))

    inner class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adapter: FilterAdapter
            get() = this@FilterAdapter
    }
}
