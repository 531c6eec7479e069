package app.media

object NoOpWriteCallback : (thisRef: Any, oldValue: Long, newValue: Long) -> Unit {
    /**
     * This is the default write callback, and it ignores both the old and new values.
     */
    override fun invoke(thisRef: Any, oldValue: Long, newValue: Long) {}
}
