/*
 * A write callback that ignores the object and both the old and the new value.
 */
package app.media

object NoOpWriteCallback : (Any, Long, Long) -> Unit {
    override fun invoke(thisRef: Any, oldValue: Long, newValue: Long) {}
}
