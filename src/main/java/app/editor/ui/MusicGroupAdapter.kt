/*
 * Shows one row per music group, each holding a nested list whose adapter is built at bind. The
 * group named exactly "Import" gets a MusicImportAdapter, and every other group gets a
 * MusicEffectAdapter. The callbacks set on this adapter are copied into the nested adapter, so
 * they must be assigned before rows are bound; changing them later does not reach rows already
 * bound.
 */
package app.editor.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.MusicEffect
import com.brinelin.vidLight.model.MusicGroup

class MusicGroupAdapter(val musicGroups: List<MusicGroup>?, isVip: Boolean) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onMusicSelected: ((MusicEffect) -> Unit)? = null
    var onMusicPreview: ((MusicEffect) -> Unit)? = null
    var onImportClick: (() -> Unit)? = null

    inner class MusicGroupViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val adapter: MusicGroupAdapter
            get() = this@MusicGroupAdapter
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as MusicGroupViewHolder
        // A null list gives a count of 0, so this guard only protects the indexing below.
        if (musicGroups == null) return
        holder.itemView.apply {
            // The "Import" group lists the user's own music and offers an import entry
            if (musicGroups[position].name == "Import") {
                val adapter =
                    MusicImportAdapter(
                        musicGroups[position].musicList.toList()
                    ).apply {
                        // The import adapter uses different names: item clicks map to
                        // onMusicSelected and add clicks map to onMusicPreview.
                        onItemClick = holder.adapter.onMusicSelected
                        onAddClick = holder.adapter.onMusicPreview
                        onImportClick = holder.adapter.onImportClick
                    }
                findViewById<RecyclerView>(R.id.rv_music).adapter = adapter
            } else {
                // toList copies the group's music, so later changes to the group's list do not
                // reach the nested adapter.
                val adapter =
                    MusicEffectAdapter(
                        musicGroups[position].musicList.toList()
                    ).apply {
                        onMusicSelected = holder.adapter.onMusicSelected
                        onMusicPreview = holder.adapter.onMusicPreview
                    }
                findViewById<RecyclerView>(R.id.rv_music).adapter = adapter
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        MusicGroupViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.editory_music_group_item, parent, false)
        )

    override fun getItemCount(): Int = musicGroups?.size ?: 0
}
