package app.media

import kotlin.reflect.KProperty

/**
 * Boolean preference stored under key; reads give defaultValue until a value is stored.
 */
class BooleanPreference(val key: String, val defaultValue: Boolean) {
    fun getValue(thisRef: SettingsStore, property: KProperty<*>): Boolean {
        return thisRef.getBoolean(key, defaultValue)
    }

    fun setValue(thisRef: SettingsStore, property: KProperty<*>, value: Boolean) {
        thisRef.putBoolean(key, value)
    }
}
