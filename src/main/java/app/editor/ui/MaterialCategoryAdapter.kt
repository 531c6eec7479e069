/*
 * Shows one row per category in the map, and each row hosts a nested RecyclerView with a new
 * MaterialAdapter over that category's materials. Clicks on materials go to onMaterialClick, which
 * is handed to each nested adapter when its row is bound.
 */
package app.editor.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.VideoMaterialInfo

class MaterialCategoryAdapter(
    val materialsByCategory: HashMap<String, List<VideoMaterialInfo>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Copied into each nested adapter at bind time, so set it before rows bind; a later assignment
     * does not reach rows that are already bound.
     */
    var onMaterialClick: ((VideoMaterialInfo) -> Unit)? = null

    override fun getItemCount(): Int = materialsByCategory.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_content_category, parent, false)

        return MaterialCategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as MaterialCategoryViewHolder

        // Row order follows the HashMap's value iteration, which is not sorted by key. The values
        // are copied to a list on every bind, and the category keys are never shown.
        val materials = materialsByCategory.values.toList()[position]
        val itemView = holder.itemView
        val rvMaterial = itemView.findViewById<RecyclerView>(R.id.rv_material)
        // A fresh nested adapter is built on every bind, which replaces the one left by a recycled
        // row.
        val adapter = MaterialAdapter(materials)

        adapter.onMaterialSelected = onMaterialClick

        rvMaterial.adapter = adapter
    }

    inner class MaterialCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
