/*
 * Holds the album list as observable LiveData; its value is null until something such as
 * AlbumListObserver sets it.
 */
package app.gallery

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.brinelin.vidLight.model.AlbumModel

class AlbumListViewModel(application: Application) : AndroidViewModel(application) {

    val albums = MutableLiveData<List<AlbumModel>>()
}
