/*
 * Shows one row per effect category, and each row holds a nested StickerAdapter grid. The click
 * and long-click callbacks are copied into each nested adapter when the row is bound. Any callback
 * assigned after a row is bound only reaches rows bound later.
 */
package app.editor.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.VideoEffect

class EffectCategoryAdapter(val source: HashMap<String, ArrayList<VideoEffect>>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * All nested sticker grids share this pool, so their item views can be reused across
     * categories.
     */
    val sharedViewPool = RecyclerView.RecycledViewPool()
    var onEffectClick: ((VideoEffect) -> Unit)? = null
    var onEffectLongClick: ((VideoEffect) -> Unit)? = null

    /**
     * There is one row per map key.
     */
    override fun getItemCount(): Int = source.size
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val categoryViewHolder = holder as CategoryViewHolder
        // Positions index the map's values in HashMap iteration order, which depends on hashing
        // rather than insertion. A list copy is built on every bind.
        val category = source.values.toList()[position]
        with(holder.itemView) {
            findViewById<RecyclerView>(R.id.rv_sticker).setRecycledViewPool(categoryViewHolder.adapter.sharedViewPool)
            // Empty categories get one column and others get four.
            findViewById<RecyclerView>(R.id.rv_sticker).layoutManager =
                if (category.isEmpty()) GridLayoutManager(
                    context,
                    1
                ) else GridLayoutManager(context, 4)
            // Taps on a sticker go to onEffectClick, and long presses go to onEffectLongClick.
            findViewById<RecyclerView>(R.id.rv_sticker).adapter = StickerAdapter(category).apply {
                // The current callback references are copied into the nested adapter here.
                onEffectClick = categoryViewHolder.adapter.onEffectClick
                onEffectLongClick = categoryViewHolder.adapter.onEffectLongClick
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sticker_category, parent, false))

    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adapter: EffectCategoryAdapter
            get() = this@EffectCategoryAdapter
    }
}
