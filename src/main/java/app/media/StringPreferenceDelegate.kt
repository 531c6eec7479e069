/*
 * String preference with read and write callbacks that default to no-ops; the importMusicList
 * setter calls the write one.
 */
package app.media

class StringPreferenceDelegate(
    key: String,
    defaultValue: String? = null,
    onReadValue: (thisRef: Any, value: String) -> Unit = NoOpStringReader,
    val onWriteValue: (thisRef: Any, oldValue: String, value: String) -> Unit = NoOpStringWriter
) : BasePreferenceDelegate(key, defaultValue, onReadValue)
