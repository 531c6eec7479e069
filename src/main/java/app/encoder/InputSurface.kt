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

    val codec: MediaCodec = createEncoder(size.width, size.height, size.width * size.height * 4)
    val surface: Surface = codec.createInputSurface()

    init {
        session?.inputSurface = this
    }

    companion object {
        const val MIME_TYPE = "video/avc"
        const val FRAME_RATE = 30

        /**
         * An H.264 encoder configured for surface input, one key frame a second; the caller
         * creates its input surface and starts it.
         */
        fun createEncoder(width: Int, height: Int, bitRate: Int): MediaCodec {
            val format = MediaFormat.createVideoFormat(MIME_TYPE, width, height)
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            val codec = MediaCodec.createEncoderByType(MIME_TYPE)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            return codec
        }
    }
}
