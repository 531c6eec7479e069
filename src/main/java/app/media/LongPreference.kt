/*
 * A delegate that reads a Long setting from SettingsStore under key. It uses 0 when defaultValue
 * is null and reports each read to onReadValue unless skipCallback is set.
 */
package app.media

import kotlin.reflect.KProperty

open class LongPreference(
    @JvmField val key: String,
    @JvmField val defaultValue: Long?,
    @JvmField val onReadValue: (thisRef: Any, value: Long) -> Unit,
) {
    fun getValue(thisRef: SettingsStore, property: KProperty<*>, skipCallback: Boolean): Long {
        val value = thisRef.getLong(key, defaultValue ?: 0L)
        if (!skipCallback) onReadValue(thisRef, value)
        return value
    }

    operator fun getValue(thisRef: SettingsStore, property: KProperty<*>): Long {
        return getValue(thisRef, property, false)
    }
}
