package app.media

/**
 * Default write callback for string preferences. It ignores the store and both values.
 */
object NoOpStringWriter : (Any, String, String) -> Unit {
    override fun invoke(thisRef: Any, oldValue: String, newValue: String) {}
}
