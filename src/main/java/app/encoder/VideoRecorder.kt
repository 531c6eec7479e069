/*
 * Links an image decode to an encoding pipeline. The ImageLayer's completion marks the recorder
 * ready. tryStart builds the input surface, prepares the muxer session and starts an EncodeThread
 * that renders the image. The lambda given to MuxerSession tears all of this down.
 */
package app.encoder

import android.util.Log
import android.util.Size

/**
 * Recording starts only once both isRequested and isReady are true. Whichever becomes true last
 * must call tryStart; it is synchronized and starts recording once.
 */
class VideoRecorder(
    outputPath: String,
    inputImagePath: String,
    private val listener: RecordingListener?,
    private val size: Size,
    duration: Long
) {
    private var muxerSession: MuxerSession? = null
    var isRequested = false
    var isReady = false
    private var started = false
    private var encodeThread: EncodeThread? = null

    /**
     * Decoding starts here, before init runs, so readiness can arrive on the decoding thread at
     * any time.
     */
    private val imageSource: ImageLayer = ImageLayer(inputImagePath, size, { listener?.onError(it) }) {
        isReady = true
        tryStart()
    }

    init {
        muxerSession = MuxerSession(outputPath, duration, listener) {
            muxerSession?.inputSurface?.let {
                Log.v("VideoEncoder", "stopRecording")
                synchronized(it.lock) {
                    // Marks the surface stopped at most once, and only after it has started.
                    if (it.started && !it.stopped) {
                        it.stopped = true
                        it.lock.notifyAll()
                    }
                }
            }
            // Clearing the session makes a second call of this lambda skip the signalling above.
            muxerSession?.inputSurface = null
            muxerSession = null

            encodeThread?.let {
                synchronized(it) {
                    it.stopRequested = true
                }
                try {
                    // Waits for the encode thread to exit; if interrupted, the interrupt flag is
                    // set again on the current thread.
                    it.join()
                } catch (e: InterruptedException) {
                    Log.e("GLThread", e.message, e)
                    Thread.currentThread().interrupt()
                }
                encodeThread = null
            }
        }
    }

    @Synchronized
    fun tryStart() {
        // Returns quietly until both the request and the decoded image are present, and once started.
        if (!isRequested || !isReady || started) return
        // Set before any work, so a call that fails below is not retried.
        started = true

        try {
            val inputSurface = InputSurface(size, muxerSession) {
                listener?.onPrepared()
            }

            muxerSession?.prepare()

            encodeThread = EncodeThread(inputSurface.surface, imageSource, size) {
                synchronized(inputSurface.lock) {
                    // Frames are counted only between startRecording and stop.
                    if (inputSurface.started && !inputSurface.stopped) {
                        inputSurface.frameCount += 1
                        inputSurface.lock.notifyAll()
                    }
                }
            }
            encodeThread?.start()

            muxerSession?.inputSurface?.let {
                Log.v("VideoEncoder", "startRecording")
                synchronized(it.lock) {
                    it.started = true
                    it.stopped = false
                    it.lock.notifyAll()
                }
            }
        } catch (e: Exception) {
            listener?.onError(e)
        }
    }
}
