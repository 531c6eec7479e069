package com.brinelin.vidLight.editor

import android.graphics.Bitmap
import android.graphics.Canvas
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
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.HomeActivity
import com.brinelin.vidLight.ui.activity.MainActivity
import contentserver.ContentServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Test host for the editor: a 10 s video the shadows know, the content server, and waits. */
object EditorHost {
    const val DURATION = 10_000

    /** Registers [path] with the retriever shadow as a 320x240 clip of [ms] (every player source lasts 10 s). */
    fun describe(path: String, ms: Int = DURATION) {
        mapOf(18 to "320", 19 to "240", 20 to "500000", 9 to "$ms", 24 to "0").forEach { (k, v) ->
            ShadowMediaMetadataRetriever.addMetadata(path, k, v)
        }
    }

    fun server() = ContentServer(File("src/test/resources/content"), 8089).apply { start() }

    /** Writes a small mp4 and opens the editor on it the way the app does, through MainActivity.start. */
    fun open(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(DURATION, 0) }
        val video = File(app.filesDir, "clip.mp4")
        app.resources.openRawResource(R.raw.tutorial_pro).use { input -> video.outputStream().use { input.copyTo(it) } }
        describe(video.path)
        // Home sets up the ads the editor offers; the editor is opened from it as the app does.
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

    fun touch(view: View, action: Int, x: Float, y: Float, time: Long = SystemClock.uptimeMillis()) {
        val event = MotionEvent.obtain(time, time, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Presses at (x, y), moves by (dx, 0) in steps and lifts. */
    fun drag(view: View, x: Float, y: Float, dx: Float) {
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        for (i in 1..4) touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 4, y)
        touch(view, MotionEvent.ACTION_UP, x + dx, y)
        idle()
    }

    fun idle(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done] holds (background downloads and copies finish meanwhile). */
    fun await(done: () -> Boolean) {
        repeat(400) {
            idle(50)
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /** Waits until the GL thread has run every event queued so far. */
    fun drainGl(activity: MainActivity) {
        val latch = CountDownLatch(1)
        activity.findViewById<GLSurfaceView>(R.id.gl_surface_View).queueEvent { latch.countDown() }
        check(latch.await(10, TimeUnit.SECONDS)) { "GL queue did not drain" }
    }
}
