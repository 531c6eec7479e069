package app.media

import android.util.Size

/**
 * A video's display size (rotation applied), bit rate, duration in ms and file path.
 */
class VideoInfo(val size: Size, val bitRate: Int, val duration: Int, val path: String) {
    /**
     * Whole seconds; the editor shows one frame thumbnail per second.
     */
    fun durationSeconds(): Int = duration / 1000
}
