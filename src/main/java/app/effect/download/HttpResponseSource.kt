package app.effect.download

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class HttpResponseSource(private val url: String) : ObservableOnSubscribe<Response> {

    /**
     * execute() blocks, so this relies on subscribeOn(io). A failed call reaches subscribers as
     * onError, and is dropped when they have gone, as zip does with the other download.
     */
    override fun subscribe(emitter: ObservableEmitter<Response>) {
        val request = Request.Builder().url(url).build()
        val call = DownloadService.client.newCall(request)
        val response = try {
            call.execute()
        } catch (e: IOException) {
            emitter.tryOnError(e)
            return
        }
        // Emits exactly one response and then completes. The receiver owns the body and must close
        // it.
        if (response.isSuccessful && response.body != null) {
            emitter.onNext(response)
            emitter.onComplete()
            return
        }
        // A non-success status or a missing body fails the stream with the response's text, after
        // the response is closed.
        response.close()
        emitter.tryOnError(Throwable(response.toString()))
    }
}
