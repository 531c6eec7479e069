/*
 * Lists albums in a RecyclerView inside a BaseStickerLayout panel and passes the tapped album to
 * onItemClick.
 */
package com.brinelin.vidLight.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import app.editor.ui.AlbumAdapter
import app.edit.panel.BaseStickerLayout
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.AlbumModel

class TopAlbumSelectView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?
) : BaseStickerLayout(context, attrs, 0) {

    override fun getLayoutResId(): Int {
        // setData expects this layout to hold rv_album_list.
        return R.layout.layout_album_select_list
    }

    private var albumAdapter: AlbumAdapter? = null
    var onItemClick: ((AlbumModel) -> Unit)? = null

    fun setData(albumsList: List<AlbumModel>) {
        // Each call builds a new adapter, replacing the old one and its list.
        albumAdapter = AlbumAdapter(albumsList)
        findViewById<RecyclerView>(R.id.rv_album_list).adapter = albumAdapter
        // Look up the listener at click time so a later-set listener is still used
        albumAdapter?.itemClickListener = { onItemClick?.invoke(it) }
    }

}
