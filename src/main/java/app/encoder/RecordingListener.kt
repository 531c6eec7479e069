package app.encoder

/**
 * onError can arrive on the image-decoding thread, because tryStart may run there.
 */
interface RecordingListener {
    fun onPrepared()
    fun onError(e: Exception)
    fun onProgress(progress: Float)
}
