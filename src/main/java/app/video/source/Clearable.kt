/*
 * Declares one release hook, clear, for holders of resources.
 */
package app.video.source

interface Clearable {
    // 清除资源
    fun clear()
}
