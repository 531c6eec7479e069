/*
 * Drives the editor's effect panel. Holding an effect card while frames play records a timed
 * effect over the time played, undo and redo remove and restore the last effect, and the panel's
 * filter tab picks a LUT. Each effect must show the same way in three places: the renderer's
 * effectList, the FilterGroup's timeline models and the covers on the panel's VideoFrameView;
 * assertEffects checks all three. Most tests call openPanel, directly or through twoEffects, which
 * sets editor before panel or group is read.
 */
package com.brinelin.vidLight

import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.filter.ChromaOffsetFilter
import app.filter.FilterType
import app.filter.GhostFilter
import app.filter.JitterFilter
import app.filter.LutFilter
import app.filter.PulseZoomFilter
import app.filter.RiverFilter
import app.filter.ShakeFilter
import app.filter.SplitScreenFilter
import app.filter.VignetteEffect
import app.filter.WaveFilter
import app.filter.WobbleFilter
import app.gl.filter.FilterGroup
import app.media.VideoInfo
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.EditorHost.await
import com.brinelin.vidLight.EditorHost.frame
import com.brinelin.vidLight.EditorHost.glDone
import com.brinelin.vidLight.EditorHost.idle
import com.brinelin.vidLight.EditorHost.open
import com.brinelin.vidLight.EditorHost.touch
import com.brinelin.vidLight.opengl.render.VideoRender
import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.view.VideoFrameView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Issue 8: timed effects, undo/redo and LUT filters in the editor's effect panel. */
@RunWith(RobolectricTestRunner::class)
class EffectsTest {

    /**
     * Set by openPanel. panel and group are getters that look up again on every access, so a group
     * replaced by a surface rebuild is still the one checked.
     */
    private lateinit var editor: MainActivity
    private val panel get() = editor.filterFragment.requireView()
    private val group get() = editor.videoRender.renderPipeline!!.findFilter("edit_video_uniqueId") as FilterGroup
    /**
     * Scrolls the list so that the holder at position gets bound and laid out, then waits 100 ms.
     * The non-null assertion fails if that position has still not been laid out.
     */
    private fun row(list: Int, position: Int): View {
        panel.findViewById<RecyclerView>(list).scrollToPosition(position)
        idle(100)
        return panel.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Opens the editor's filter tab and waits 600 ms, so the fragment's view exists before panel
     * calls requireView.
     */
    private fun openPanel() {
        editor = open()
        editor.findViewById<TextView>(R.id.tv_filter).performClick()
        idle(600)
    }

    /** Holds an effect card while the video plays for ms, then lets go. */
    private fun hold(position: Int, ms: Long) {
        // The long click starts the effect and ACTION_UP ends it. In between, two frame calls of
        // ms / 2 each advance the video by ms in total and draw. glDone then runs the GL events,
        // so the effect list and the timeline are updated before anything is checked.
        val card = row(R.id.rv_effects, position)
        card.performLongClick()
        frame(editor, ms / 2)
        frame(editor, ms / 2)
        touch(card, MotionEvent.ACTION_UP)
        glDone(editor)
    }

    /** The models, the timeline filters and the ranges drawn on the panel's frame view agree. */
    private fun assertEffects(vararg types: FilterType) {
        // The types must match in order. Each timeline filter is named after its effect's uniqueId
        // and carries the same range, and the frame view's covers list the same ranges in the same
        // order.
        val effects = editor.videoRender.effectList
        assertEquals(types.toList(), effects.map { it.type })
        assertEquals(effects.map { it.uniqueId to it.range }, group.timeline.filterModels.map { it.filter.name to it.range })
        assertEquals(effects.map { it.range }, panel.findViewById<VideoFrameView>(R.id.frame_view).covers.map { it.range })
    }

    private fun twoEffects() {
        openPanel()
        // Card 0 (GHOST) is held for 1000 ms, then card 1 (SHAKE) for 1400 ms from where the first
        // one stopped.
        hold(0, 1000)
        hold(1, 1400)
    }

    @Test
    fun twoEffectsOverTimeRanges() {
        twoEffects()
        assertEffects(FilterType.GHOST, FilterType.SHAKE)
        val (first, second) = editor.videoRender.effectList.map { it.range }
        // The first effect starts at 0 because the playhead has not moved since open. The ranges
        // touch, as in 0..1000 followed by 1000..2400, and the second one covers at least its 1400
        // ms.
        assertEquals(0, first.first)
        assertTrue(first.last >= 1000)
        assertEquals(first.last, second.first)
        assertTrue(second.last >= first.last + 1400)
        assertEquals(listOf(GhostFilter::class, ShakeFilter::class), group.timeline.filterModels.map { it.filter::class })
    }

    @Test
    fun undoAndRedoAnEffect() {
        twoEffects()
        // Undo removes only the latest effect, and the redo button turns selected while there is
        // something to redo. Redo must bring SHAKE back with its range, because assertEffects
        // compares ranges in all three places.
        panel.findViewById<ImageView>(R.id.iv_undo).performClick()
        glDone(editor)
        assertEffects(FilterType.GHOST)
        assertTrue(panel.findViewById<ImageView>(R.id.iv_redo).isSelected)
        panel.findViewById<ImageView>(R.id.iv_redo).performClick()
        glDone(editor)
        assertEffects(FilterType.GHOST, FilterType.SHAKE)
    }

    @Test
    fun lutFilterChosenAndClearedByOrigin() {
        openPanel()
        // This is the panel's own filter tab, found inside panel, not the editor's tab with the
        // same id. Row 1 is "F1" and row 0 is "Origin". The LUT is the group's only entry in
        // filters, because timed effects live in the group's timeline instead.
        panel.findViewById<TextView>(R.id.tv_filter).performClick()
        idle(100)
        row(R.id.rv_filter, 1).performClick()
        glDone(editor)
        assertEquals("F1", editor.videoRender.lutFilterName)
        assertTrue(group.filters.single() is LutFilter)
        row(R.id.rv_filter, 0).performClick()
        glDone(editor)
        assertEquals("Origin", editor.videoRender.lutFilterName)
        assertTrue(group.filters.isEmpty())
    }

    @Test
    fun effectsAndLutSurviveSurfaceRebuild() {
        twoEffects()
        panel.findViewById<TextView>(R.id.tv_filter).performClick()
        row(R.id.rv_filter, 1).performClick()
        glDone(editor)
        val surface = editor.videoRender.glSurfaceView
        // Calling onSurfaceChanged at the same size acts as a surface rebuild. Both effects and
        // the LUT must still be there afterwards, and undo on the effect tab must still remove
        // SHAKE.
        editor.videoRender.onSurfaceChanged(null, surface.width, surface.height)
        glDone(editor)
        assertEffects(FilterType.GHOST, FilterType.SHAKE)
        assertTrue(group.filters.single() is LutFilter)
        panel.findViewById<TextView>(R.id.tv_effect).performClick()
        panel.findViewById<ImageView>(R.id.iv_undo).performClick()
        glDone(editor)
        assertEffects(FilterType.GHOST)
    }

    @Test
    fun holdingAnEffectAtTheEndOnlyShowsTheTip() {
        openPanel()
        hold(0, 1000)
        // Drag the panel's playhead to 3/4, then play to the end.
        val frames = panel.findViewById<VideoFrameView>(R.id.frame_view)
        // A touch at three quarters of the strip moves the playhead to 0.75 * 4000 = 3000 ms.
        // Playing 1500 ms more reaches the 4000 ms end, so the hold that follows shows a dialog
        // and adds no effect.
        touch(frames, MotionEvent.ACTION_DOWN, frames.width * 0.75f)
        touch(frames, MotionEvent.ACTION_UP, frames.width * 0.75f)
        editor.findViewById<ImageView>(R.id.ib_video_controller).performClick()
        frame(editor, 1500)
        val card = row(R.id.rv_effects, 1)
        card.performLongClick()
        touch(card, MotionEvent.ACTION_UP)
        glDone(editor)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEffects(FilterType.GHOST)
    }

    @Test
    fun lockedEffectsAndFiltersLeadNonVipToPaywall() {
        openPanel()
        val starts = shadowOf(RuntimeEnvironment.getApplication())
        // Effect row 2 carries no lock but row 3 does. Pressing a locked effect, or the locked LUT
        // row 4, starts the paywall with from_where "filter" and changes neither the effect list
        // nor the LUT.
        assertEquals(View.GONE, row(R.id.rv_effects, 2).findViewById<ImageView>(R.id.iv_vip).visibility)
        val locked = row(R.id.rv_effects, 3)
        assertEquals(View.VISIBLE, locked.findViewById<ImageView>(R.id.iv_vip).visibility)
        locked.performLongClick()
        touch(locked, MotionEvent.ACTION_UP)
        glDone(editor)
        assertEquals("filter", starts.nextStartedActivity.getStringExtra("from_where"))
        assertTrue(editor.videoRender.effectList.isEmpty())
        panel.findViewById<TextView>(R.id.tv_filter).performClick()
        idle(100)
        row(R.id.rv_filter, 4).performClick()
        glDone(editor)
        assertEquals("filter", starts.nextStartedActivity.getStringExtra("from_where"))
        assertNull(editor.viewModel.currentLutFilterLiveData.value)
        assertTrue(group.filters.isEmpty())
    }

    /** The frame strip gets every frame, though the retriever keeps the clip's aspect and scales each a row short. */
    @Test
    fun frameStripTakesFramesScaledToTheClipsAspect() {
        // This is the path that EditorHost.video() writes, so frames registered here are found
        // once openPanel opens the editor on it. The width keeps 640:360, so a 96 px height would
        // ask for 96 / 0.5625 ≈ 170 px. Times 0..20 × 200 000 µs cover 0 to 4000 ms, which gives
        // 21 frames. Each bitmap is one row shorter than requested, and await waits until all 21
        // have arrived.
        val clip = DataSource.toDataSource(File(RuntimeEnvironment.getApplication().filesDir, "clip.mp4").path)
        val height = SizeUtils.dp2px(48f)
        val width = (height / (360 / 640.0)).toInt()
        for (i in 0..20) ShadowMediaMetadataRetriever.addScaledFrame(clip, i * 200_000L, width, height, Bitmap.createBitmap(width, height - 1, Bitmap.Config.ARGB_8888))
        openPanel()
        await { panel.findViewById<VideoFrameView>(R.id.frame_view).frames.size == 21 }
    }

    @Test
    fun everyFilterTypeCreatesItsFilter() {
        // Builds a VideoRender directly, without an editor. associateWith over values() makes the
        // equality also prove that no type is missing or extra. The three Mirror types share
        // SplitScreenFilter and differ only by currentMode.
        val render = VideoRender(VideoInfo(Size(640, 360), 1, 4000, ""), GLSurfaceView(RuntimeEnvironment.getApplication()))
        val expected = mapOf(FilterType.GHOST to GhostFilter::class, FilterType.SHAKE to ShakeFilter::class,
            FilterType.Mirror3 to SplitScreenFilter::class, FilterType.Mirror4 to SplitScreenFilter::class,
            FilterType.Mirror9 to SplitScreenFilter::class, FilterType.WOBBLE to WobbleFilter::class,
            FilterType.RGB to ChromaOffsetFilter::class, FilterType.LINE to WaveFilter::class,
            FilterType.JITTER to JitterFilter::class, FilterType.CHAOS to VignetteEffect::class,
            FilterType.RIVER to RiverFilter::class, FilterType.SPARKING to PulseZoomFilter::class)
        assertEquals(expected, FilterType.values().associateWith { render.createFilter(it)::class })
        assertEquals(listOf(SplitScreenFilter.Mode.THREE, SplitScreenFilter.Mode.FOUR, SplitScreenFilter.Mode.NINE),
            listOf(FilterType.Mirror3, FilterType.Mirror4, FilterType.Mirror9)
                .map { (render.createFilter(it) as SplitScreenFilter).currentMode })
    }
}
