package app.media

/**
 * Default write callback for set preferences. It ignores the store and both sets.
 */
object NoOpSetWriter : (Any, Set<String>, Set<String>) -> Unit {
    override fun invoke(thisRef: Any, oldValue: Set<String>, newValue: Set<String>) {}
}
