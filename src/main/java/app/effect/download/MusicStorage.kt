package app.effect.download

import app.media.AppConfig
import com.blankj.utilcode.util.FileUtils
import com.brinelin.vidLight.model.MusicEffect
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Collections
import java.util.HashSet

/** Downloads and stores music files for video generation. */
object MusicStorage {

    val musicDir = AppConfig.getDirPath("music_dir")
    /** Marked on the caller's thread and cleared on an io thread, so access is synchronized. */
    val activeDownloads: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    fun downloadMusic(music: MusicEffect): Observable<String> {
        // A repeated request while one is in progress gets an observable that completes without
        // emitting a path.
        if (activeDownloads.contains(music.name)) return Completable.complete().toObservable()

        // The mark is added on the caller's thread before the download is subscribed.
        activeDownloads.add(music.name)
        val file = File(getMusicFilePath(music.name))

        return DownloadService.download(music.downloadUrl, file)
            .map(MusicDownloadCleanup(music))
            // A failed download clears the mark too, so the track can be tried again.
            .doOnError { activeDownloads.remove(music.name) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /** Clears the in-progress mark once a music download has completed. */
    class MusicDownloadCleanup(private val music: MusicEffect) : Function<String, String> {
        /**
         * Runs only after a successful copy. A failed download clears the mark in doOnError.
         */
        override fun apply(path: String): String {
            activeDownloads.remove(music.name)
            return path
        }
    }

    fun isMusicDownloaded(music: MusicEffect): Boolean {
        return FileUtils.isFileExists(getMusicFilePath(music.name))
    }

    /**
     * For example, name "intro" gives "$musicDir/intro.m4a".
     */
    fun getMusicFilePath(name: String) = "$musicDir/$name.m4a"
}
