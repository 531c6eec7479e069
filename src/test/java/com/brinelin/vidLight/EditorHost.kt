package com.brinelin.vidLight

import android.app.Activity
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.brinelin.vidLight.ui.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The host's part for the editor tests: a 4 s, 640x360 video file whose metadata the shadow
 * retriever and player know, the editor opened the way the app opens it (MainActivity.start), and
 * the GL thread's and the decoder's part (surface callbacks, frame arrival, draw calls).
 */
object EditorHost {
    const val DURATION = 4000
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    fun video(): String {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "clip.mp4")
        file.writeBytes(ByteArray(64) { it.toByte() })
        val path = file.path
        // width, height, bit rate, duration, rotation: the keys VideoMetadataReader reads
        mapOf(18 to "640", 19 to "360", 20 to "1000000", 9 to "$DURATION", 24 to "0")
            .forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(path, k, v) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(DURATION, 0))
        return path
    }

    /** Opens the editor on a fresh video and lets the GL thread report its surface. */
    fun open(): MainActivity {
        // The caller is an activity, as TrimmerActivity and the image path are.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        MainActivity.start(caller, video())
        val editor = Robolectric.buildActivity(MainActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        idle(0)
        val surface = editor.findViewById<GLSurfaceView>(R.id.gl_surface_View)
        editor.videoRender.onSurfaceCreated(gl, object : EGLConfig() {})
        editor.videoRender.onSurfaceChanged(gl, surface.width, surface.height)
        idle(0)
        return editor
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets ms pass, then the decoder delivers a frame and the GL thread draws it. */
    fun frame(editor: MainActivity, ms: Long) {
        idle(ms)
        editor.videoRender.renderer?.surfaceTexture?.let {
            ReflectionHelpers.callStaticMethod<Any>(SurfaceTexture::class.java, "postEventFromNative",
                ClassParameter.from(WeakReference::class.java, WeakReference(it)))
        }
        // Like the GL thread, run the queued events before drawing.
        glDone(editor)
        editor.videoRender.onDrawFrame(gl)
    }

    /** Waits until the GL thread has run every event queued so far. */
    fun glDone(editor: MainActivity) {
        val done = CountDownLatch(1)
        editor.videoRender.glSurfaceView.queueEvent { done.countDown() }
        check(done.await(10, TimeUnit.SECONDS)) { "GL thread did not run its events" }
        idle(0)
    }

    fun touch(view: View, action: Int, x: Float = 1f) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 1f, 0))
    }
}
