package app.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.blankj.utilcode.util.FileUtils
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Cuts startMs..endMs out of the video at info.path: its video and audio samples are copied (no
 * re-encoding) into tempPath, which then replaces outputPath. Emits the progress in percent, then
 * completes. The cut starts at the sync frame at or before startMs.
 */
class VideoAudioMuxer(
    private val info: VideoInfo,
    private val endMs: Long,
    private val startMs: Long,
    private val tempPath: String,
    private val width: Int,
    private val height: Int,
    private val outputPath: String?
) : ObservableOnSubscribe<Int> {

    override fun subscribe(emitter: ObservableEmitter<Int>) {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(info.path)
            muxer = MediaMuxer(tempPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val videoIndex = VideoAudioMixer.findVideoTrack(extractor)
            val audioIndex = VideoAudioMixer.findAudioTrack(extractor)
            // Source track index -> output track index, for the video and (when present) audio track.
            val tracks = HashMap<Int, Int>()
            for (index in listOf(videoIndex, audioIndex)) {
                if (index >= 0) {
                    val format = extractor.getTrackFormat(index)
                    extractor.selectTrack(index)
                    tracks[index] = muxer.addTrack(format)
                    if (index == videoIndex && format.containsKey(MediaFormat.KEY_ROTATION)) {
                        muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
                    }
                }
            }
            muxer.start()

            val startUs = startMs * 1000
            val endUs = endMs * 1000
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val buffer = ByteBuffer.allocate(1024 * 1024)
            val bufferInfo = MediaCodec.BufferInfo()
            var firstUs = -1L
            var progress = -1
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                val sampleUs = extractor.sampleTime
                if (size < 0 || sampleUs > endUs) break
                if (firstUs < 0) firstUs = sampleUs
                // The output timeline starts at 0 with the first copied sample.
                bufferInfo.set(0, size, Math.max(0L, sampleUs - firstUs), extractor.sampleFlags)
                muxer.writeSampleData(tracks.getValue(extractor.sampleTrackIndex), buffer, bufferInfo)
                val percent = if (endUs > startUs) ((sampleUs - startUs) * 100 / (endUs - startUs)).toInt().coerceIn(0, 100) else 100
                if (percent != progress) {
                    progress = percent
                    emitter.onNext(percent)
                }
                extractor.advance()
            }
            muxer.stop()
        } finally {
            muxer?.release()
            extractor.release()
        }
        if (outputPath == null || !FileUtils.move(tempPath, outputPath)) {
            throw IOException("cannot write $outputPath")
        }
        emitter.onNext(100)
        emitter.onComplete()
    }
}
