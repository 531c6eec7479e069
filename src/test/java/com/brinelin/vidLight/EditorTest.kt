/*
 * Drives the editor activity through EditorHost: each test except missingVideoClosesEditor opens
 * MainActivity on a 4 s, 640x360 video known to the shadow retriever and player. It then clicks,
 * touches or advances frames and checks that the edit model, the view model, the renderer, the
 * player and the views agree. frame() and glDone() only work after open(), because they reach the
 * renderer's GL surface view and main source. AdsRegistry.adManager is process-wide, so it is
 * cleared after every test.
 */
package com.brinelin.vidLight

import android.app.Activity
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import app.ads.AdSdkInitListener
import app.ads.AdType
import app.ads.AdsRegistry
import app.ads.Placement
import app.ads.applovin.AppLovinAdManager
import app.gallery.AspectRatio
import app.gl.filter.FilterGroup
import app.music.edit.CanvasRatioFragment
import app.music.edit.EffectFragment
import app.music.edit.MusicCutFragment
import app.music.edit.StickerFragment
import com.brinelin.vidLight.EditorHost.frame
import com.brinelin.vidLight.EditorHost.glDone
import com.brinelin.vidLight.EditorHost.idle
import com.brinelin.vidLight.EditorHost.open
import com.brinelin.vidLight.EditorHost.touch
import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.view.FXHorizontalScrollView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Issue 7: the editor opens a video, previews, plays, scrubs and changes the canvas ratio. */
@RunWith(RobolectricTestRunner::class)
class EditorTest {

    /**
     * Only crownAndWatermarkLeadToPaywallOrRewardAd sets a reward ad manager. Without this reset,
     * a later test in the same JVM would find an ad ready, and the watermark button would show the
     * remove dialog instead of starting the paywall.
     */
    @After
    fun tearDown() {
        AdsRegistry.adManager = null
    }

    /**
     * Pops one intent from the application's queue of started activities, or returns null once the
     * queue is empty. Each call consumes an entry, so two calls in a row read the crown's start
     * first and the watermark's start second.
     */
    private fun nextStarted() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun opensVideoWithPipelineAndFrameStrip() {
        val editor = open()
        // The size comes from metadata keys 18 and 19 and the duration from key 9, all registered
        // by EditorHost.video(). The strip holds 4 items and the total label reads 4000 ms as
        // "00:04".
        assertEquals(Size(640, 360), editor.editModelValue.size)
        assertEquals(EditorHost.DURATION, editor.editModelValue.duration)
        // The pipeline must hold a FilterGroup under this id. EffectsTest casts the same lookup to
        // reach the group's timeline and its filters.
        val group = editor.videoRender.renderPipeline!!.findFilter("edit_video_uniqueId")
        assertTrue(group is FilterGroup)
        assertEquals(editor.editModelValue.path, editor.videoRender.mainSource!!.videoPath)
        assertEquals(4, editor.findViewById<RecyclerView>(R.id.rv_frames).adapter!!.itemCount)
        assertEquals("00:04", editor.findViewById<TextView>(R.id.tv_total_duration).text.toString())
    }

    @Test
    fun playAndPause() {
        val editor = open()
        val button = editor.findViewById<ImageButton>(R.id.ib_video_controller)
        val player = editor.videoRender.mainSource!!.player.mediaPlayer
        // The button is selected while paused: the first click starts playback and clears the
        // selection, and the second click pauses and selects it again.
        button.performClick()
        assertFalse(button.isSelected)
        assertTrue(player.isPlaying)
        assertTrue(editor.findViewById<FXHorizontalScrollView>(R.id.scroll_duration).videoIsPlaying)
        button.performClick()
        assertTrue(button.isSelected)
        assertFalse(player.isPlaying)
    }

    @Test
    fun playheadTickMovesTimeLabel() {
        val editor = open()
        editor.findViewById<ImageButton>(R.id.ib_video_controller).performClick()
        // Idles the main looper for 2100 ms, then delivers one decoder frame and draws it. The
        // renderer's currentFrame, at least 2000, is published unchanged to
        // currentPositionLiveData, and the label shows whole seconds, so 2100 ms reads "00:02".
        frame(editor, 2100)
        assertTrue(editor.videoRender.currentFrame >= 2000)
        assertEquals(editor.videoRender.currentFrame, editor.viewModel.currentPositionLiveData.value)
        assertEquals("00:02", editor.findViewById<TextView>(R.id.tv_duration).text.toString())
        // The strip following the playhead is no user scroll: playback goes on.
        assertTrue(editor.videoRender.mainSource!!.player.mediaPlayer.isPlaying)
    }

    @Test
    fun userScrollSeeksAndPauses() {
        val editor = open()
        val button = editor.findViewById<ImageButton>(R.id.ib_video_controller)
        button.performClick()
        frame(editor, 500)
        val strip = editor.findViewById<FXHorizontalScrollView>(R.id.scroll_duration)
        // The press alone must pause: the button is selected right after ACTION_DOWN, before any
        // move.
        touch(strip, MotionEvent.ACTION_DOWN, 300f)
        assertTrue(button.isSelected)
        // The finger moves left from 280 to 100 in steps of 20, which scrolls the strip forward,
        // so scrollX ends above 0.
        for (x in 280 downTo 100 step 20) touch(strip, MotionEvent.ACTION_MOVE, x.toFloat())
        touch(strip, MotionEvent.ACTION_UP, 100f)
        idle(0)
        assertTrue(strip.scrollX > 0)
        // The position is the scrolled fraction of the strip times the duration, truncated. For
        // example, scrollX 100 with durationScrollOffset 400 gives 100 / 400 * 4000 = 1000 ms. The
        // view model and the player must both land on exactly this value.
        val expected = (strip.scrollX * 1f / editor.durationScrollOffset * EditorHost.DURATION).toInt()
        assertEquals(expected, editor.viewModel.currentPositionLiveData.value)
        assertEquals(expected, editor.videoRender.mainSource!!.player.mediaPlayer.currentPosition)
        assertFalse(editor.videoRender.mainSource!!.player.mediaPlayer.isPlaying)
    }

    @Test
    fun endOfPlaybackShowsController() {
        val editor = open()
        val button = editor.findViewById<ImageButton>(R.id.ib_video_controller)
        button.performClick()
        // 4500 ms is 500 ms past the 4000 ms end, so completion has happened. The label stops at
        // "00:04" rather than running on.
        frame(editor, EditorHost.DURATION + 500L)
        assertTrue(editor.videoRender.isFinished)
        assertTrue(button.isSelected)
        assertFalse(editor.findViewById<FXHorizontalScrollView>(R.id.scroll_duration).videoIsPlaying)
        assertEquals("00:04", editor.findViewById<TextView>(R.id.tv_duration).text.toString())
        // Play again starts over from the beginning.
        button.performClick()
        // Gives the restart 100 ms. A position under 500 ms shows that playback began again near 0
        // and did not resume from the end.
        idle(100)
        val player = editor.videoRender.mainSource!!.player.mediaPlayer
        assertTrue(player.isPlaying)
        assertTrue(player.currentPosition < 500)
        assertFalse(editor.videoRender.isFinished)
    }

    @Test
    fun missingVideoClosesEditor() {
        // The path under filesDir is never written or registered, because the test calls
        // MainActivity.start directly and does not go through EditorHost.video(). The editor must
        // finish during setup.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        MainActivity.start(caller, File(caller.filesDir, "gone.mp4").path)
        val editor = Robolectric.buildActivity(MainActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        assertTrue(editor.isFinishing)
    }

    @Test
    fun backAsksAndDiscardFinishes() {
        val editor = open()
        // Back only shows a dialog; the editor finishes only once the dialog's discard view is
        // clicked.
        editor.findViewById<ImageView>(R.id.iv_back).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(editor.isFinishing)
        dialog.findViewById<TextView>(R.id.tv_discard).performClick()
        assertTrue(editor.isFinishing)
    }

    @Test
    fun crownAndWatermarkLeadToPaywallOrRewardAd() {
        val editor = open()
        editor.findViewById<View>(R.id.lottie_crown).performClick()
        assertEquals("MainEditInterface", nextStarted().getStringExtra("from_where"))
        // No ad ready: the watermark button opens the paywall.
        editor.findViewById<ImageView>(R.id.iv_watermark).performClick()
        assertEquals("Watermark", nextStarted().getStringExtra("from_where"))
        // A ready reward ad (set up as Home does): the remove dialog, and watching removes it.
        val ads = AppLovinAdManager(editor, listOf(Placement(AdType.REWARD, "reward")))
        AdsRegistry.adManager = ads
        ads.initSdk(AdSdkInitListener(ads))
        idle(1000)
        editor.findViewById<ImageView>(R.id.iv_watermark).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.cl_ad).performClick()
        idle(1000)
        assertEquals(View.GONE, editor.findViewById<Group>(R.id.group_watermark).visibility)
        assertFalse(editor.adsEnabled)
    }

    @Test
    fun bottomPanelsOpenShareTheViewModelAndClose() {
        val editor = open()
        // tab -> (panel, its close button)
        val tabs = mapOf(R.id.tv_filter to (EffectFragment::class.java to R.id.iv_confirm),
            R.id.tv_sticker to (StickerFragment::class.java to R.id.ib_effect_up),
            R.id.tv_music to (MusicCutFragment::class.java to R.id.iv_confirm),
            R.id.tv_canvas to (CanvasRatioFragment::class.java to R.id.iv_close))
        // Each panel is looked up with single, so the fragment manager must hold exactly one
        // instance of its class. Each panel closes through its own view id. The 600 ms idles let
        // showing and hiding finish before isVisible is read.
        for ((tab, panelAndClose) in tabs) {
            editor.findViewById<TextView>(tab).performClick()
            idle(600)
            val panel = editor.supportFragmentManager.fragments.single { panelAndClose.first.isInstance(it) }
            assertTrue(panel.isVisible)
            panel.requireView().findViewById<View>(panelAndClose.second).performClick()
            idle(600)
            assertFalse(panel.isVisible)
        }
        // The filter panel must use the activity's own view model instance, not a copy, so that
        // changes made in the panel reach the editor.
        assertSame(editor.viewModel, editor.filterFragment.requireViewModel())
    }

    @Test
    fun canvasRatioReachesRenderer() {
        val editor = open()
        editor.findViewById<TextView>(R.id.tv_canvas).performClick()
        idle(600)
        // The ratio reaches the view model and the renderer as soon as the click is handled.
        // transform.aspect changes only after the GL queue has run and onSurfaceChanged is called
        // again at the same size; it then lies within 0.02 of 16/9 ≈ 1.778.
        val before = editor.videoRender.transform.aspect
        editor.canvasRatioFragment.requireView().findViewById<ImageView>(R.id.iv_16_9).performClick()
        assertEquals(AspectRatio.RATIO_16_9, editor.viewModel.aspectRatio.value)
        assertEquals(AspectRatio.RATIO_16_9, editor.videoRender.ratio)
        glDone(editor)
        idle(100)
        val surface = editor.videoRender.glSurfaceView
        editor.videoRender.onSurfaceChanged(null, surface.width, surface.height)
        assertNotEquals(before, editor.videoRender.transform.aspect)
        assertEquals(16f / 9f, editor.videoRender.transform.aspect, 0.02f)
    }
}
