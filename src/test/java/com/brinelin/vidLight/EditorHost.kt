package com.brinelin.vidLight

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.effect.download.EffectStorage
import app.effect.download.MusicStorage
import app.media.PreferenceStoreImpl
import app.media.favoriteEffectList
import app.media.importMusicList
import com.brinelin.vidLight.ui.activity.HomeActivity
import com.brinelin.vidLight.ui.activity.MainActivity
import contentserver.ContentServer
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
 * the GL thread's and the decoder's part (surface callbacks, frame arrival, draw calls). For the
 * sticker and music tests: a 10 s video opened from Home, the content server, and waits.
 */
object EditorHost {
    const val DURATION = 4000
    const val HOME_DURATION = 10_000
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

    /** Opens the editor from [caller] on a fresh video, the way the app opens it. */
    fun start(caller: Activity): MainActivity {
        MainActivity.start(caller, video())
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
    }

    /** Opens the editor on a fresh video and lets the GL thread report its surface. */
    fun open(): MainActivity {
        // The caller is an activity, as TrimmerActivity and the image path are.
        val editor = start(Robolectric.buildActivity(Activity::class.java).setup().get())
        idle(0)
        val surface = editor.findViewById<GLSurfaceView>(R.id.gl_surface_View)
        editor.videoRender.onSurfaceCreated(gl, object : EGLConfig() {})
        editor.videoRender.onSurfaceChanged(gl, surface.width, surface.height)
        idle(0)
        return editor
    }

    fun idle(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets ms pass, then the decoder delivers a frame and the GL thread draws it. */
    fun frame(editor: MainActivity, ms: Long) {
        idle(ms)
        editor.videoRender.mainSource?.surfaceTexture?.let {
            ReflectionHelpers.callStaticMethod<Any>(SurfaceTexture::class.java, "postEventFromNative",
                ClassParameter.from(WeakReference::class.java, WeakReference(it)))
        }
        // Like the GL thread, run the queued events before drawing.
        glDone(editor)
        editor.videoRender.onDrawFrame(gl)
    }

    /** Waits until the GL thread has run every event queued so far, then runs the main looper's due tasks. */
    fun glDone(editor: MainActivity) {
        drainGl(editor)
        idle(0)
    }

    /** Waits until the GL thread has run every event queued so far. */
    fun drainGl(editor: MainActivity) {
        val done = CountDownLatch(1)
        editor.videoRender.glSurfaceView.queueEvent { done.countDown() }
        check(done.await(10, TimeUnit.SECONDS)) { "GL thread did not run its events" }
    }

    fun touch(view: View, action: Int, x: Float = 1f, y: Float = 1f, time: Long = SystemClock.uptimeMillis()) {
        val event = MotionEvent.obtain(time, time, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Registers [path] with the retriever shadow as a 320x240 clip of [ms] (every player source lasts 10 s). */
    fun describe(path: String, ms: Int = HOME_DURATION) {
        mapOf(18 to "320", 19 to "240", 20 to "500000", 9 to "$ms", 24 to "0").forEach { (k, v) ->
            ShadowMediaMetadataRetriever.addMetadata(path, k, v)
        }
    }

    fun server() = ContentServer(File("src/test/resources/content"), 8089).apply { start() }

    /** Writes a small mp4 and opens the editor on it from Home, as the app does, through MainActivity.start. */
    fun openFromHome(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(HOME_DURATION, 0) }
        val video = File(app.filesDir, "clip.mp4")
        app.resources.openRawResource(R.raw.tutorial_pro).use { input -> video.outputStream().use { input.copyTo(it) } }
        describe(video.path)
        // Home sets up the ads the editor offers.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        MainActivity.start(home, video.path)
        val intent = generateSequence { shadowOf(home).nextStartedActivity }
            .first { it.component?.className == MainActivity::class.java.name }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    /** Empties the effect and music folders and the favourites, which outlive a test in this JVM. */
    fun clean() {
        listOf(EffectStorage.effectDir, MusicStorage.musicDir).forEach { File(it).deleteRecursively(); File(it).mkdirs() }
        PreferenceStoreImpl.favoriteEffectList = emptySet()
        PreferenceStoreImpl.importMusicList = ""
    }

    /** The item view at [position] of a ViewPager2 (after showing that page). */
    fun page(pager: ViewPager2, position: Int): View {
        pager.setCurrentItem(position, false)
        idle()
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Draws [view] as the screen would (some views measure themselves while drawing). */
    fun draw(view: View) = view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))

    /** Presses at (x, y), moves by (dx, 0) in steps and lifts. */
    fun drag(view: View, x: Float, y: Float, dx: Float) {
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        for (i in 1..4) touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 4, y)
        touch(view, MotionEvent.ACTION_UP, x + dx, y)
        idle()
    }

    /** Runs the main looper until [done] holds (background downloads and copies finish meanwhile). */
    fun await(done: () -> Boolean) {
        repeat(400) {
            idle(50)
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }
}
