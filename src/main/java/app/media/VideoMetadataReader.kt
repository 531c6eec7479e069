/*
 * Reads a video's width, height and rotation through MediaMetadataRetriever, and for getVideoInfo
 * also its bitrate and duration. Width and height are swapped for a rotation of 90 or 270 degrees,
 * so the size matches the upright picture. Any failure, including a missing key, returns fixed
 * fallback values instead of throwing. Each call creates its own retriever and releases it.
 */
package app.media

import android.media.MediaMetadataRetriever
import android.util.Size

object VideoMetadataReader {
    @Volatile
    var enabled = false

    fun getVideoInfo(videoPath: String): VideoInfo {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            val rawWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val rawHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            // extractMetadata may return null. toInt then throws, and the catch block returns the
            // fallback.
            val rawBitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE).toInt()
            val rawDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toInt()
            val rawRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)

            // Swap width & height if video is rotated 90° or 270°
            val size = if (rawRotation == "90" || rawRotation == "270") {
                Size(rawHeight.toInt(), rawWidth.toInt())
            } else {
                Size(rawWidth.toInt(), rawHeight.toInt())
            }

            return VideoInfo(size, rawBitrate, rawDuration, videoPath)
        } catch (e: Exception) {
            // The fallback is 100x100, with a bitrate of 1000000, a duration of 0 and an empty
            // path.
            val fallbackSize = Size(100, 100)
            return VideoInfo(fallbackSize, 1000000, 0, "")
        } finally {
            // This runs on both the normal return and the fallback return.
            retriever.release()
        }
    }

    fun getVideoSize(videoPath: String): Size {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            val rawWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val rawHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val rawRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            // Rotation is compared as a string. For example, "90" turns a 1920x1080 stream into
            // Size(1080, 1920).
            return if (rawRotation == "90" || rawRotation == "270") {
                Size(rawHeight.toInt(), rawWidth.toInt())
            } else {
                Size(rawWidth.toInt(), rawHeight.toInt())
            }
        } catch (e: Exception) {
            return Size(100, 100)
        } finally {
            retriever.release()
        }
    }
}
