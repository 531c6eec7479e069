package app.video.source

/**
 * Reads source.readyCallback at call time, so it may be assigned after construction.
 */
internal class ReadyCallback(private val source: VideoSource) : () -> Unit {

    override fun invoke() {
        source.readyCallback?.invoke()
    }
}
