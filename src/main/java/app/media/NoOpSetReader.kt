package app.media

/**
 * Default read callback for set preferences. It ignores the store and the set.
 */
object NoOpSetReader : (Any, Set<String>) -> Unit {
    override fun invoke(thisRef: Any, value: Set<String>) {}
}
