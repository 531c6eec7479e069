package app.media

/**
 * Default write callback for string preferences. It ignores the key and both values.
 */
object NoOpStringWriter : (Any, String, String) -> Unit {
    override fun invoke(p1: Any, p2: String, p3: String) {}
}
