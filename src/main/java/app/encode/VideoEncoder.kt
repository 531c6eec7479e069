package app.encode

import android.media.MediaCodec
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import app.encoder.InputSurface
import app.render.EffectManager
import java.io.File

/**
 * Records the export: an H.264 MediaCodec fed through its input surface, written by a MediaMuxer.
 * configure starts the encoder thread; every task posted on handler runs there with the encoder's
 * EGL context current, so effectManager draws straight into the encoder's surface. encodeFrame
 * draws one frame with its presentation time; stop finishes the file, releases everything and
 * calls listener.onCompleted on that thread.
 */
class VideoEncoder {

    /**
     * The output file, the frame size (rounded down to even sides by configure), the bit rate in
     * bits per second and the context to share textures with (EGL_NO_CONTEXT shares none).
     */
    data class EncoderConfig(
        val outputFile: File,
        val width: Int,
        val height: Int,
        val bitRate: Int,
        val sharedContext: EGLContext?
    )

    interface EncoderListener {
        fun onCompleted()
    }

    var listener: EncoderListener? = null
    var handler: Handler? = null
    val lock = Any()

    /**
     * True from the end of the set-up until stop; read under lock.
     */
    var isRecording = false
    var effectManager: EffectManager? = null

    private var thread: HandlerThread? = null
    private var codec: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var muxer: MediaMuxer? = null
    private var trackIndex = -1
    private var muxerStarted = false
    private val bufferInfo = MediaCodec.BufferInfo()
    private var lastPtsNs = -1L

    private var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE

    /**
     * Starts the encoder thread and queues the set-up on it; tasks posted to handler afterwards
     * run once the encoder is ready.
     */
    fun configure(config: EncoderConfig) {
        val encoderThread = HandlerThread("VideoEncoder")
        encoderThread.start()
        thread = encoderThread
        handler = Handler(encoderThread.looper)
        handler?.post { prepare(config) }
    }

    private fun prepare(config: EncoderConfig) {
        try {
            val width = config.width - config.width % 2
            val height = config.height - config.height % 2
            val encoder = InputSurface.createEncoder(width, height, config.bitRate)
            inputSurface = encoder.createInputSurface()
            encoder.start()
            codec = encoder
            muxer = MediaMuxer(config.outputFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            setUpEgl(config.sharedContext ?: EGL14.EGL_NO_CONTEXT)
            synchronized(lock) {
                isRecording = true
            }
        } catch (e: Exception) {
            Log.e("VideoEncoder", "prepare: $e")
        }
    }

    private fun setUpEgl(sharedContext: EGLContext?) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, configs.size, numConfigs, 0)
        eglContext = EGL14.eglCreateContext(
            eglDisplay, configs[0], sharedContext,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        eglSurface = EGL14.eglCreateWindowSurface(
            eglDisplay, configs[0], inputSurface, intArrayOf(EGL14.EGL_NONE), 0
        )
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
    }

    /**
     * Draws effectManager's frame into the encoder at ptsNs. A time at or before the last encoded
     * one is dropped, so the stream's times only grow. Runs on the encoder thread.
     */
    fun encodeFrame(ptsNs: Long) {
        if (ptsNs <= lastPtsNs) return
        lastPtsNs = ptsNs
        drain(false)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        effectManager?.renderFrame()
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, ptsNs)
        EGL14.eglSwapBuffers(eglDisplay, eglSurface)
    }

    /**
     * Ends the stream on the encoder thread: the rest of the output is written, the file closed,
     * the pipeline and EGL released, the thread ended, and then listener.onCompleted runs.
     */
    fun stop() {
        handler?.post {
            synchronized(lock) {
                isRecording = false
            }
            try {
                drain(true)
            } catch (e: Exception) {
                Log.e("VideoEncoder", "stop: $e")
            }
            release()
            thread?.quitSafely()
            listener?.onCompleted()
        }
    }

    private fun drain(endOfStream: Boolean) {
        val encoder = codec ?: return
        val mediaMuxer = muxer ?: return
        if (endOfStream) {
            encoder.signalEndOfInputStream()
        }
        var idleTries = 0
        while (true) {
            val index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without the end of stream there is nothing more for now; at the end, wait for the
                // last buffer a bounded time.
                if (!endOfStream || ++idleTries > MAX_IDLE_TRIES) break
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = mediaMuxer.addTrack(encoder.outputFormat)
                mediaMuxer.start()
                muxerStarted = true
            } else if (index >= 0) {
                val buffer = encoder.getOutputBuffer(index)
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    // The format change already gave the muxer the codec config.
                    bufferInfo.size = 0
                }
                if (bufferInfo.size != 0 && muxerStarted && buffer != null) {
                    buffer.position(bufferInfo.offset)
                    buffer.limit(bufferInfo.offset + bufferInfo.size)
                    mediaMuxer.writeSampleData(trackIndex, buffer, bufferInfo)
                }
                encoder.releaseOutputBuffer(index, false)
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        }
    }

    private fun release() {
        try {
            effectManager?.release()
            effectManager = null
            codec?.stop()
            codec?.release()
            codec = null
            if (muxerStarted) {
                muxer?.stop()
            }
            muxer?.release()
            muxer = null
        } catch (e: Exception) {
            Log.e("VideoEncoder", "release: $e")
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
            EGL14.eglDestroyContext(eglDisplay, eglContext)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(eglDisplay)
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
        inputSurface?.release()
        inputSurface = null
    }

    companion object {
        private const val TIMEOUT_US = 10_000L
        private const val MAX_IDLE_TRIES = 100
        // EGLExt.EGL_RECORDABLE_ANDROID, named there only from API 26
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
