package app.media

/**
 * The key-value store that the preference delegates read and write.
 */
interface SettingsStore {
    fun getBoolean(key: String, defValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getLong(key: String, defValue: Long): Long
    fun putLong(key: String, value: Long)
    fun getString(key: String, defValue: String): String
    fun getStringSet(key: String, defValue: Set<String>): Set<String>
    fun putStringSet(key: String, value: Set<String>)
}
