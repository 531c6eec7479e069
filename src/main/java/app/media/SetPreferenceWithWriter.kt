/*
 * Set preference that adds a write callback, which the favoriteEffectList setter calls with the
 * old and new sets; both callbacks default to no-ops.
 */
package app.media

class SetPreferenceWithWriter(
    key: String,
    defaultValue: Set<String>? = null,
    onReadValue: (thisRef: Any, value: Set<String>) -> Unit = NoOpSetReader,
    val onWriteValue: (thisRef: Any, oldValue: Set<String>, value: Set<String>) -> Unit = NoOpSetWriter
) : SetPreferenceDelegate(key, defaultValue, onReadValue)
