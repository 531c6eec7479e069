package app.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Size
import android.view.Surface

/**
 * An H.264 encoder fed through its input surface, registered as the session's inputSurface. lock
 * guards started, stopped and frameCount; onCompleted runs once the session has written the file.
 */
class InputSurface(
    size: Size,
    session: MuxerSession?,
    val onCompleted: () -> Unit
) {
    val lock = java.lang.Object()
    var started = false
    var stopped = false
    var frameCount = 0

    val codec: MediaCodec = MediaCodec.createEncoderByType(MIME_TYPE)
    val surface: Surface

    init {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, size.width, size.height)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, size.width * size.height * 4)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        surface = codec.createInputSurface()
        session?.inputSurface = this
    }

    companion object {
        const val MIME_TYPE = "video/avc"
        const val FRAME_RATE = 30
    }
}
