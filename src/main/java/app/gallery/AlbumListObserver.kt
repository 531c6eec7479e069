/*
 * Puts each album list it receives into the view model's albums LiveData by setting value, so it
 * must run on the main thread.
 */
package app.gallery

import com.brinelin.vidLight.model.AlbumModel
import io.reactivex.functions.Consumer

class AlbumListObserver(
    val viewModel: AlbumListViewModel
) : Consumer<List<AlbumModel>> {

    override fun accept(albums: List<AlbumModel>) {
        viewModel.albums.value = albums
    }

}
