package app.effect.download

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/** Downloads files over HTTP. */
object DownloadService {

    /**
     * Set from another thread and polled by the copy loop on the io thread, so it must be
     * volatile.
     */
    @Volatile
    var cancelled = false

    // Progress callback slot, cleared when a download starts and when it ends
    val callbacks = arrayOfNulls<((progress: Long, total: Long, isPaused: Boolean) -> Unit)?>(1)

    /**
     * Connect, write and read each time out after 20 seconds, and failed connections are retried.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Downloads remoteUrl to file on the io scheduler and emits the file's canonical path
    fun download(
        remoteUrl: String,
        file: File,
        callback: ((progress: Long, total: Long, isPaused: Boolean) -> Unit)? = null,
    ): Observable<String> {
        // Clears the progress slot before a new download starts. The request itself is sent only
        // on subscription, on the io scheduler.
        callbacks[0] = null
        return Observable.create(HttpResponseSource(remoteUrl))
            .subscribeOn(Schedulers.io())
            .map(ResponseToFileMapper(file))
    }
}
