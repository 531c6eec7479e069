package app.effect.download

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import okhttp3.Request
import okhttp3.Response

class HttpResponseSource(private val url: String) : ObservableOnSubscribe<Response> {

    /**
     * execute() blocks, so this relies on subscribeOn(io). A thrown IOException reaches
     * subscribers as onError.
     */
    override fun subscribe(emitter: ObservableEmitter<Response>) {
        val request = Request.Builder().url(url).build()
        val call = DownloadService.client.newCall(request)
        val response = call.execute()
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
        emitter.onError(Throwable(response.toString()))
    }
}
