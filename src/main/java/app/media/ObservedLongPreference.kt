package app.media

import kotlin.reflect.KProperty

/**
 * This adds a write callback. Reads behave exactly as in LongPreference.
 */
class ObservedLongPreference(
    key: String,
    defaultValue: Long? = null,
    onReadValue: (thisRef: Any, value: Long) -> Unit = DefaultReadCallback,
    @JvmField val onWriteValue: (thisRef: Any, oldValue: Long, newValue: Long) -> Unit = NoOpWriteCallback,
) : LongPreference(key, defaultValue, onReadValue) {
    /**
     * Stores the value, then passes the previous and the new value to the write callback.
     */
    operator fun setValue(thisRef: SettingsStore, property: KProperty<*>, value: Long) {
        val oldValue = getValue(thisRef, property, true)
        thisRef.putLong(key, value)
        onWriteValue(thisRef, oldValue, value)
    }
}
