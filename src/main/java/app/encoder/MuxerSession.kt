/*
 * InputSurface's init stores the surface here, so prepare must follow that construction. The drain
 * thread waits on the surface's lock for the first frame, moves encoded buffers into the muxer
 * with times rebased to zero, ends input once durationUs is reached, then releases codec, surface
 * and muxer.
 */
package app.encoder

import android.media.MediaCodec
import android.media.MediaMuxer
import android.util.Log
import kotlin.math.min

/**
 * Writes what the inputSurface's encoder produces into an mp4 at outputPath. Once durationUs of
 * video is written it ends the stream, calls onStop (which stops the drawing), finishes the file
 * and runs the surface's onCompleted. Failures go to listener.onError.
 */
class MuxerSession(
    private val outputPath: String,
    private val durationUs: Long,
    private val listener: RecordingListener?,
    private val onStop: () -> Unit
) {
    /**
     * Set by InputSurface's init; while null, prepare does nothing.
     */
    var inputSurface: InputSurface? = null

    /**
     * Starts the encoder and the thread that drains it into the muxer.
     */
    fun prepare() {
        val input = inputSurface ?: return
        input.codec.start()
        Thread({ drain(input) }, "MuxerSession").start()
    }

    private fun drain(input: InputSurface) {
        val codec = input.codec
        var muxer: MediaMuxer? = null
        try {
            muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Nothing comes out before the first frame is drawn.
            synchronized(input.lock) {
                // The 100 ms timed wait rechecks the flags, so a stop set without a notify still
                // ends the wait.
                while (!(input.started && input.frameCount > 0) && !input.stopped) {
                    input.lock.wait(100)
                }
            }
            val info = MediaCodec.BufferInfo()
            var track = -1
            var firstPts = -1L
            var endSent = false
            while (true) {
                val index = codec.dequeueOutputBuffer(info, 10_000L)
                // The muxer can take its track only once the encoder reports its output format;
                // samples arriving earlier fail the track check below.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                } else if (index >= 0) {
                    val buffer = codec.getOutputBuffer(index)
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        info.size = 0
                    }
                    if (info.size > 0 && track >= 0 && buffer != null) {
                        if (firstPts < 0) firstPts = info.presentationTimeUs
                        // Rebased to the first written sample: with firstPts 5,000,000 a buffer at
                        // 5,033,333 is written at 33,333 us.
                        info.presentationTimeUs -= firstPts
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        muxer.writeSampleData(track, buffer, info)
                        listener?.onProgress(min(1f, info.presentationTimeUs.toFloat() / durationUs))
                        // With durationUs 10,000,000 the end is signalled once, at the first
                        // sample at or past 10 s; the loop keeps draining until the end-of-stream
                        // buffer.
                        if (!endSent && info.presentationTimeUs >= durationUs) {
                            codec.signalEndOfInputStream()
                            endSent = true
                        }
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            // onStop comes first so the drawing stops before the codec and its surface are
            // released.
            onStop()
            codec.stop()
            codec.release()
            input.surface.release()
            muxer.stop()
            muxer.release()
            input.onCompleted()
        } catch (e: Exception) {
            Log.e("MuxerSession", "drain: $e")
            onStop()
            try {
                codec.release()
                input.surface.release()
                muxer?.release()
            } catch (ignored: Exception) {
            }
            listener?.onError(e)
        }
    }
}
