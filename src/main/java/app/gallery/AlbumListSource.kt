/*
 * When subscribed, it loads the albums synchronously with the owning view model's application
 * context and emits them as a single item. It never calls onComplete.
 */
package app.gallery

import android.app.Application
import com.brinelin.vidLight.model.AlbumModel
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class AlbumListSource(
    val owner: AlbumListViewModel
) : ObservableOnSubscribe<List<AlbumModel>> {

    @Throws(Exception::class)
    override fun subscribe(emitter: ObservableEmitter<List<AlbumModel>>) {
        val context = owner.getApplication<Application>()
        val albums = app.media.AlbumLoader.loadAlbums(context)
        emitter.onNext(albums)
    }

}
