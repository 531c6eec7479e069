/*
 * Builds an MP4 by copying the video track of one file and then appending audio samples from a
 * list of music clips, each placed at its own range on the output timeline. mixAudioIntoVideo
 * drives the whole process, and the muxer receives the copied video format plus a fixed AAC
 * format, with samples copied without re-encoding. All video samples are written before any audio,
 * and each clip is read through its own extractor. Failures are logged and rethrown, and the
 * finally block releases the muxer and extractors.
 */
package app.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import com.brinelin.vidLight.model.MusicModel
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.ByteBuffer

object VideoAudioMixer {

    /**
     * Returns the index of the first track whose MIME starts with audio/, or -1 if there is none;
     * later audio tracks are never considered.
     */
    @JvmStatic
    fun findAudioTrack(extractor: MediaExtractor): Int {
        val numTracks = extractor.trackCount
        for (i in 0 until numTracks) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime.startsWith("audio/")) {
                Log.d("VideoAudioMixer", "Extractor selected track $i ($mime): $format");
                return i
            }
        }
        return -1
    }

    /**
     * Uses the same first-match scan as findAudioTrack, here for video/ tracks.
     */
    @JvmStatic
    fun findVideoTrack(extractor: MediaExtractor): Int {
        val numTracks = extractor.trackCount
        for (i in 0 until numTracks) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime.startsWith("video/")) {
                Log.d("VideoAudioMixer", "Extractor selected track $i ($mime): $format");
                return i
            }
        }
        return -1
    }

    /**
     * audioFilePaths[0] must name a readable file, and an empty list throws
     * IndexOutOfBoundsException, which the outer catch rethrows. audioDelayMs shifts where each
     * clip is read from in its source, not where it lands in the output.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun mixAudioIntoVideo(
        videoFilePath: String,
        audioFilePaths: List<MusicModel>,
        outputFile: String,
        audioDelayMs: Long
    ) {
        var videoExtractor: MediaExtractor? = null
        var audioExtractor: MediaExtractor? = null
        var muxer: MediaMuxer? = null
        try {
            videoExtractor = MediaExtractor()
            videoExtractor.setDataSource(videoFilePath)

            audioExtractor = MediaExtractor()
            // An unreadable first clip fails before the muxer is constructed.
            if (File(audioFilePaths[0].path).canRead()) {
                audioExtractor.setDataSource(audioFilePaths[0].path)
            } else {
                throw FileNotFoundException("VideoAudioMixerUnable to read" + audioFilePaths[0].path)
            }

            muxer = MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            val videoTrackIndex = findVideoTrack(videoExtractor)
            videoExtractor.selectTrack(videoTrackIndex)
            val videoFormat = videoExtractor.getTrackFormat(videoTrackIndex)
            // Every track must be added before muxer.start(); video is added first and audio
            // second.
            val videoTrack = muxer.addTrack(videoFormat)

            val audioTrackIndex = findAudioTrack(audioExtractor)
            audioExtractor.selectTrack(audioTrackIndex)

            val mime = "audio/mp4a-latm"
            val sampleRate = 48000
            val channelCount = 2
            val format = "audio/mp4"
            val profile = 2
            val bitrate = 192000
            val durationUs = videoFormat.getLong(MediaFormat.KEY_DURATION)
            val aacProfile = 2
            val encoderPadding = 5
            val maxInputSize = 65538
            val trackid = 1

            // The audio format is declared with fixed values rather than copied from a clip, so
            // every clip's samples are written under this one header.
            var newAudioFormat = MediaFormat()
            newAudioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
            newAudioFormat.setInteger("track-id", trackid)
            newAudioFormat.setString("file-format", format)

            newAudioFormat.setString(MediaFormat.KEY_MIME, mime)
            newAudioFormat.setInteger(MediaFormat.KEY_PROFILE, profile)
            newAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            newAudioFormat.setString(MediaFormat.KEY_LANGUAGE, "")
            newAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile)

            newAudioFormat.setLong(MediaFormat.KEY_DURATION, durationUs)
            newAudioFormat.setInteger("aac-format-adif", 0)
            newAudioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount)
            newAudioFormat.setInteger(MediaFormat.KEY_ENCODER_PADDING, encoderPadding)

            newAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize)

            // AudioSpecificConfig: AAC LC, 48 kHz, stereo
            val csd0buffer: ByteBuffer = ByteBuffer.allocate(2)
            csd0buffer.put(17.toByte())
            csd0buffer.put((-112).toByte())
            csd0buffer.position(0)
            newAudioFormat.setByteBuffer("csd-0", csd0buffer)

            val audioTrack = muxer.addTrack(newAudioFormat)

            Log.d("VideoAudioMixer", "Video Format " + videoFormat.toString())
            Log.d("VideoAudioMixer", "Audio Format " + newAudioFormat.toString())

            var sawEOS = false
            // Each sample is read into its buffer starting at this byte offset, and the same
            // offset in BufferInfo tells the muxer where the sample begins.
            val offset = 100
            val sampleSize = 1024 * 1024
            val videoBuf = ByteBuffer.allocate(sampleSize)
            val audioBuf =ByteBuffer.allocate(sampleSize)
            val videoBufferInfo =MediaCodec.BufferInfo()
            val audioBufferInfo =MediaCodec.BufferInfo()
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            // The delay is converted from milliseconds to microseconds, so 1500 ms becomes
            // 1,500,000 µs. Each clip's extractor below is sought by it as well.
            audioExtractor.seekTo(audioDelayMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            audioExtractor.sampleTime

            muxer.start()
            var videoPts = -1L
            while (!sawEOS) {
                videoBufferInfo.offset = offset
                videoBufferInfo.size = videoExtractor.readSampleData(videoBuf, offset)
                // audioBufferInfo has not been filled yet, so its size is 0, and only a negative
                // video read (no samples left) ends this loop.
                if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    videoBufferInfo.size = 0
                    sawEOS = true
                } else {
                    // A sample is written only when its time is later than the last one written,
                    // which keeps video timestamps increasing; every sample is advanced past.
                    if (videoPts<videoExtractor.sampleTime) {
                        videoPts =videoExtractor.sampleTime;
                        videoBufferInfo.presentationTimeUs =  videoPts
                        videoBufferInfo.flags = videoExtractor.sampleFlags
                        muxer.writeSampleData(videoTrack, videoBuf, videoBufferInfo)
                    }
                    videoExtractor.advance()
                }
            }

            // The first extractor only gave the format; each clip opens its own below.
            audioExtractor.release()
            // Append each music clip, placing its samples inside the clip's range of the output timeline
            for (musicModel in audioFilePaths) {
                // Each clip gets a fresh extractor, assigned to audioExtractor so that the finally
                // block can still release it if the loop throws.
                audioExtractor = MediaExtractor()
                audioExtractor.setDataSource(musicModel.path)
                audioExtractor.selectTrack(findAudioTrack(audioExtractor))
                // For example, timestampRange.first of 2,000,000 µs with audioDelayMs of 500 seeks
                // to 2,500,000 µs, and the sync sample found there becomes clipStartTime.
                audioExtractor.seekTo(musicModel.timestampRange.first + audioDelayMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                val clipStartTime = audioExtractor.sampleTime
                var clipEOS = false
                var audioPts = -1L
                while (!clipEOS) {
                    try {
                        audioBufferInfo.offset = offset
                        audioBufferInfo.size = audioExtractor.readSampleData(audioBuf, offset)
                        // videoBufferInfo.size was left at 0 when the video ended, so that test
                        // never stops a clip; a clip ends on a negative audio read or once
                        // audioPts reaches range.last.
                        if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0 || audioPts >= musicModel.range.last) {
                            audioBufferInfo.size = 0
                            clipEOS = true
                        } else if (musicModel.range.first + audioExtractor.sampleTime - clipStartTime >= musicModel.range.last) {
                            audioPts = musicModel.range.first + audioExtractor.sampleTime - clipStartTime
                        } else {
                            // With range.first 1,000,000 and a sample 300,000 µs past
                            // clipStartTime, the sample is written at 1,300,000 on the output
                            // timeline.
                            val pts = Math.min(
                                musicModel.range.last.toLong(),
                                musicModel.range.first + audioExtractor.sampleTime - clipStartTime
                            )
                            audioBufferInfo.presentationTimeUs = pts
                            audioPts = pts
                            Log.e("mixer===", pts.toString())
                            audioBufferInfo.flags = audioExtractor.sampleFlags
                            muxer.writeSampleData(audioTrack, audioBuf, audioBufferInfo)
                            audioExtractor.advance()
                        }
                    } catch (e: Exception) {
                        // A failure while reading or writing ends only this clip, and the next
                        // clip is still appended.
                        clipEOS = true
                    }
                }
                audioExtractor.release()
            }

            muxer.stop()

            Log.d("VideoAudioMixer", "Output: $outputFile")
        } catch (e: IOException) {
            Log.d("VideoAudioMixer", "Mixer Error 1 " + e.message)
            // Both catches rethrow a plain Exception that carries only the original message.
            throw java.lang.Exception(e.message)
        } catch (e: Exception) {
            Log.d("VideoAudioMixer", "Mixer Error 2 " + e.message)
            throw java.lang.Exception(e.message)
        } finally {
            // This runs on success and on failure alike.
            muxer?.release()
            audioExtractor?.release()
            videoExtractor?.release()
        }

    }
}
