/*
 * Runs LocalVideoSource on the IO scheduler and sets the path list on localVideoPaths on the main
 * thread. Failures are only logged by LoadErrorLogger and leave the LiveData unchanged. Each call
 * starts a separate load.
 */
package app.gallery

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LocalVideoViewModel(application: Application) : AndroidViewModel(application) {

    val localVideoPaths = MutableLiveData<List<String>>()

    @SuppressLint("CheckResult")
    fun loadLocalVideos() {
        Observable.create(LocalVideoSource)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { paths -> localVideoPaths.value = paths },
                LoadErrorLogger
            )
    }
}
