package app.media

object DefaultReadCallback : (thisRef: Any, value: Long) -> Unit {
    /**
     * This is the default read callback, so a plain read has no side effect.
     */
    override fun invoke(thisRef: Any, value: Long) {}
}
