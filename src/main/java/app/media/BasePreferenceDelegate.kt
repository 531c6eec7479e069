package app.media

import kotlin.reflect.KProperty

open class BasePreferenceDelegate(
    val key: String,
    val defaultValue: String?,
    val onReadValue: (thisRef: Any, value: String) -> Unit
) {
    /**
     * A null default reads as an empty string. The read callback runs unless skipCallback is set.
     */
    fun getValue(thisRef: SettingsStore, property: KProperty<*>, skipCallback: Boolean): String {
        return thisRef.getString(key, defaultValue ?: "").also {
            if (!skipCallback) {
                onReadValue(thisRef, it)
            }
        }
    }
}
