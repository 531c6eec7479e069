/*
 * Forwards a row click to the owning AlbumAdapter's itemClickListener with the bound album.
 */
package app.editor.ui

import android.view.View
import com.brinelin.vidLight.model.AlbumModel

class AlbumClickListener(
    private val holder: AlbumAdapter.AlbumViewHolder,
    private val album: AlbumModel
) : View.OnClickListener {
    override fun onClick(v: View) {
        holder.adapter.itemClickListener?.invoke(album)
    }
}
