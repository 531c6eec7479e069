/*
 * A read callback that ignores both the object and the value read.
 */
package app.media

object DefaultReadCallback : (Any, Long) -> Unit {
    override fun invoke(thisRef: Any, value: Long) {}
}
