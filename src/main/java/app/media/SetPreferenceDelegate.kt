/*
 * Reads a string-set preference from a SettingsStore, falling back to the default or to an empty
 * set. It then passes the result to the read callback unless told to skip it.
 */
package app.media

import kotlin.reflect.KProperty

open class SetPreferenceDelegate(
    val key: String,
    val defaultValue: Set<String>?,
    val onReadValue: (thisRef: Any, value: Set<String>) -> Unit
) {
    // When ignoreGetter is true the read callback is skipped.
    fun getValue(thisRef: SettingsStore, property: KProperty<*>, ignoreGetter: Boolean): Set<String> {
        return thisRef.getStringSet(key, defaultValue ?: mutableSetOf()).also {
            if (!ignoreGetter) {
                onReadValue(thisRef, it)
            }
        }
    }
}
