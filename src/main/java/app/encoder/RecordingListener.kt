package app.encoder

/**
 * onError can arrive on the image-decoding thread, because tryStart and a failed decode run there.
 */
interface RecordingListener {
    fun onPrepared()
    fun onError(e: Exception)
    fun onProgress(progress: Float)
}
