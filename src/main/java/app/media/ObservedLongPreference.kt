package app.media

/**
 * This adds a write callback. Reads behave exactly as in LongPreference.
 */
class ObservedLongPreference(
    key: String,
    defaultValue: Long? = null,
    onReadValue: (thisRef: Any, value: Long) -> Unit = DefaultReadCallback,
    @JvmField val onWriteValue: (thisRef: Any, oldValue: Long, newValue: Long) -> Unit = NoOpWriteCallback,
) : LongPreference(key, defaultValue, onReadValue)
