package app.media

/**
 * Default read callback for string preferences. It ignores the store and the value.
 */
object NoOpStringReader : (Any, String) -> Unit {
    override fun invoke(thisRef: Any, value: String) {}
}
