/*
 * Refreshes the album list for observers of albums. Each loadAlbums call loads on the IO scheduler
 * and sets the result on the main thread, where LiveData.value may be set. Errors go to
 * RefreshErrorConsumer, which drops them, so a failed load leaves the previous list unchanged.
 */
package app.gallery

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.brinelin.vidLight.model.AlbumModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AlbumRefreshViewModel(application: Application) : AndroidViewModel(application) {

    val albums = MutableLiveData<List<AlbumModel>>()

    @SuppressLint("CheckResult")
    fun loadAlbums() {
        Observable.create<List<AlbumModel>> { emitter ->
            val context = getApplication<Application>()
            val albums = app.media.AlbumLoader.loadAlbums(context)
            emitter.onNext(albums)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ albums ->
                this.albums.value = albums
            }, RefreshErrorConsumer)
    }
}
