package app.video.source

/**
 * Reads source.completionCallback at call time, so it may be assigned after construction.
 */
internal class CompletionCallback(private val source: VideoSource) : () -> Unit {

    override fun invoke() {
        source.completionCallback?.invoke()
    }
}
