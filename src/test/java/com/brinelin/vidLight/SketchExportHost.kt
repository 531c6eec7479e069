package com.brinelin.vidLight

import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.SurfaceTexture
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLSurfaceView
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.filter.DynamicFilterGroup
import app.gl.filter.FilterGroup
import app.gl.filter.GlFilter
import app.render.EffectManager
import com.brinelin.vidLight.ui.activity.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyPath
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.awt.geom.Path2D
import java.awt.geom.PathIterator
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.hypot

/**
 * What the sketch and export tests add to EditorHost: the GL and encoder threads given time,
 * touch gestures, and the host's stand-ins below for a decoder, an encoder surface and Skia's
 * path measuring.
 */
object SketchExportHost {
    /** Runs block on the view's own GL thread (as the device's would) and waits for it and the main looper. */
    fun onGl(view: GLSurfaceView, block: () -> Unit = {}) {
        val done = CountDownLatch(1)
        view.queueEvent { try { block() } finally { done.countDown() } }
        check(done.await(10, TimeUnit.SECONDS)) { "GL thread timed out" }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** After a layout pass the GL thread reports the surface at the GL view's new size, as a device does on a resize. */
    fun resize(main: MainActivity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val view = main.videoRender.glSurfaceView
        onGl(view) { main.videoRender.onSurfaceChanged(null, view.width, view.height) }
    }

    /**
     * Lets io/GL threads work, advancing the clock by stepMs (the export's encoder thread finishes
     * each step before the next), until cond gives a value.
     */
    fun <T : Any> waitFor(stepMs: Long = 0, cond: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.name == "VideoEncoder" && it.isAlive }
                .forEach { thread -> runCatching { shadowOf(thread.looper).idle() } } // it may be quitting
            cond()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** One touch gesture on a view: down at the first point, moves, up at the last. */
    fun drag(view: View, vararg points: Pair<Float, Float>, downTime: Long = SystemClock.uptimeMillis()) {
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 10L, action, x, y, 0))
        }
    }
}

/** The decoder's part: a SurfaceTexture receives its first decoded frame once someone listens. */
@Implements(SurfaceTexture::class)
class ShadowDecodedFrames {
    @RealObject
    lateinit var texture: SurfaceTexture

    @Implementation
    fun setOnFrameAvailableListener(listener: SurfaceTexture.OnFrameAvailableListener?) {
        listener?.onFrameAvailable(texture)
    }
}

/** The encoder surface's part: records each frame's presentation time handed to it. */
@Implements(EGLExt::class)
class ShadowEncoderSurface {
    companion object {
        val frameTimesNs = CopyOnWriteArrayList<Long>()

        @JvmStatic
        @Implementation
        fun eglPresentationTimeANDROID(display: EGLDisplay?, surface: EGLSurface?, timeNs: Long): Boolean {
            frameTimesNs += timeNs
            return true
        }
    }
}

/**
 * The layers each frame on the encoder thread is drawn with (the preview's draws are left out), with the
 * timeline a video group holds at that frame (the encoder's release empties it afterwards).
 */
@Implements(EffectManager::class)
class ShadowExportLayers {
    @RealObject
    lateinit var manager: EffectManager

    companion object {
        val frames = CopyOnWriteArrayList<List<Pair<GlFilter, List<DynamicFilterGroup.FilterModel>>>>()
    }

    @Implementation
    fun renderFrame() {
        if (Thread.currentThread().name == "VideoEncoder") frames += manager.filters.map { it to (it as? FilterGroup)?.timeline?.filterModels.orEmpty().map { m -> m.copy() } }
        reflector(Draw::class.java, manager).renderFrame()
    }

    @ForType(EffectManager::class)
    interface Draw {
        @Direct
        fun renderFrame()
    }
}

/**
 * Skia's path measuring, which the legacy (pure Java) graphics host lacks: PathMeasure over the
 * Java2D outline that the legacy Path shadow keeps, flattened to one polyline.
 */
@Implements(PathMeasure::class)
class ShadowPathMeasuring {
    private var xy = FloatArray(0)
    private var lengths = FloatArray(0)

    @Implementation
    fun __constructor__(path: Path?, forceClosed: Boolean) = setPath(path, forceClosed)

    @Implementation
    fun setPath(path: Path?, forceClosed: Boolean) {
        val points = ArrayList<Float>()
        if (path != null) {
            val shape = ShadowLegacyPath::class.java.getDeclaredMethod("getJavaShape")
                .apply { isAccessible = true }.invoke(Shadow.extract(path)) as Path2D
            val segments = shape.getPathIterator(null, 0.1)
            val c = DoubleArray(6)
            while (!segments.isDone) {
                if (segments.currentSegment(c) != PathIterator.SEG_CLOSE) points += listOf(c[0].toFloat(), c[1].toFloat())
                segments.next()
            }
        }
        xy = points.toFloatArray()
        lengths = FloatArray(xy.size / 2)
        for (i in 1 until lengths.size) lengths[i] = lengths[i - 1] + hypot(xy[2 * i] - xy[2 * i - 2], xy[2 * i + 1] - xy[2 * i - 1])
    }

    @Implementation
    fun getLength(): Float = lengths.lastOrNull() ?: 0f

    @Implementation
    fun getPosTan(distance: Float, pos: FloatArray?, tan: FloatArray?): Boolean {
        if (lengths.isEmpty()) return false
        val i = (1 until lengths.size).firstOrNull { lengths[it] >= distance } ?: (lengths.size - 1)
        val f = if (i == 0 || lengths[i] == lengths[i - 1]) 1f else ((distance - lengths[i - 1]) / (lengths[i] - lengths[i - 1])).coerceIn(0f, 1f)
        val from = maxOf(i - 1, 0)
        pos?.set(0, xy[2 * from] + f * (xy[2 * i] - xy[2 * from]))
        pos?.set(1, xy[2 * from + 1] + f * (xy[2 * i + 1] - xy[2 * from + 1]))
        return true
    }

    @Implementation
    fun getSegment(start: Float, stop: Float, dst: Path, startWithMoveTo: Boolean): Boolean {
        if (lengths.isEmpty() || stop <= start) return false
        val p = FloatArray(2)
        getPosTan(start, p, null)
        dst.moveTo(p[0], p[1])
        lengths.indices.filter { lengths[it] > start && lengths[it] < stop }.forEach { dst.lineTo(xy[2 * it], xy[2 * it + 1]) }
        getPosTan(stop, p, null)
        dst.lineTo(p[0], p[1])
        return true
    }
}
