/*
 * Exercises the editor's sticker panel under Robolectric against a local content server. It covers
 * category tabs and favourites, downloading and unpacking an effect into a sticker, and moving the
 * sticker to add keyframes. It also covers retiming and deleting the sticker, recovery from a
 * failed download, the per-device row cap and locked stickers. setUp starts the server, clears
 * state, opens the editor from Home and opens the sticker panel; tearDown stops the current server
 * and resets RxJava's hooks. A placed sticker is checked in three places that share one id: the
 * StickerView, the row in stickerDurationHolders and the render model in videoRender.modelList.
 */
package com.brinelin.vidLight.editor

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.effect.download.EffectStorage
import app.media.PreferenceStoreImpl
import app.media.favoriteEffectList
import app.render.model.VideoRenderModel
import app.video.editor.media.info.findPositionKeyframe
import com.brinelin.vidLight.EditorHost
import com.brinelin.vidLight.R
import com.brinelin.vidLight.common.FxApplication
import com.brinelin.vidLight.common.config.AppConfigManager
import com.brinelin.vidLight.ui.activity.GetVipActivity
import com.brinelin.vidLight.ui.activity.MainActivity
import com.google.android.material.tabs.TabLayout
import com.xiaopo.flying.sticker.StickerView
import contentserver.ContentServer
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Issue 9: stickers from the editor's sticker panel. */
@RunWith(RobolectricTestRunner::class)
class StickerTest {
    /**
     * Reassigned after a stop in the retry test, so tearDown stops the live server.
     */
    private lateinit var server: ContentServer
    private lateinit var a: MainActivity

    @Before
    fun setUp() {
        server = EditorHost.server()
        EditorHost.clean()
        a = EditorHost.openFromHome()
        a.findViewById<View>(R.id.tv_sticker).performClick()
        EditorHost.idle()
    }

    @After
    fun tearDown() {
        server.stop()
        RxJavaPlugins.reset()
    }

    /**
     * A getter, so every use looks up the fragment's current pager.
     */
    private val pager get() = a.stickerFragment.requireView().findViewById<ViewPager2>(R.id.view_pager2)

    /** The sticker cell named [name] on page [page] (0 favourites, then Hot, Love, Nature). */
    private fun cell(page: Int, name: String): View {
        val grid = EditorHost.page(pager, page).findViewById<RecyclerView>(R.id.rv_sticker)
        EditorHost.idle()
        // Cells are matched by their tag, which is expected to be the effect name; the idle before
        // it lets the grid lay out.
        return (0 until grid.childCount).map { grid.getChildAt(it) }.first { it.tag == name }
    }

    /**
     * first throws if the loaded config has no effect with that name.
     */
    private fun effect(name: String) = AppConfigManager.appConfigBean!!.effect_config!!.items.first { it.effectName == name }

    /** Puts an effect's unpacked files in its folder, as a finished download leaves them. */
    private fun placeDownloaded(name: String) {
        // Files are laid out as a finished download leaves them: the mp4 and the icon renamed to
        // <name>.png.
        val dir = File(EffectStorage.effectDir, name).apply { mkdirs() }
        File("src/test/resources/content/effects/$name/$name.mp4").copyTo(File(dir, "$name.mp4"))
        File("src/test/resources/content/effects/${name}_icon.png").copyTo(File(dir, "$name.png"))
        // Registers 3000 with EditorHost.describe for the effect's file path, the length that
        // tapDownloadsUnpacksAndAddsASticker expects as the model's 0..3000 range.
        EditorHost.describe(EffectStorage.getEffectFilePath(effect(name)), 3000)
    }

    private val stickerView get() = a.findViewById<StickerView>(R.id.sticker_view)
    /**
     * GL work is drained first, then toList copies the list so later changes don't alter what a
     * test holds.
     */
    private fun models() = EditorHost.drainGl(a).let { a.videoRender.modelList.toList() }

    @Test
    fun listsCategoriesAndLongPressFavourites() {
        val tabs = a.stickerFragment.requireView().findViewById<TabLayout>(R.id.tab_effect)
        // The favourites tab has no text, followed by the config's three categories.
        assertEquals(listOf("", "Hot", "Love", "Nature"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(4, EditorHost.page(pager, 1).findViewById<RecyclerView>(R.id.rv_sticker).adapter!!.itemCount)

        cell(1, "hearts").performLongClick()
        // A long press on a category cell adds the sticker to the stored favourites.
        assertEquals(setOf("hearts"), PreferenceStoreImpl.favoriteEffectList)
        cell(1, "hearts").performLongClick()
        // A second long press on the same sticker leaves the set as it is and shows a toast.
        assertEquals(a.getString(R.string.sticker_already_exist), ShadowToast.getTextOfLatestToast())
        // On the favourites tab a long press takes the sticker out again.
        tabs.getTabAt(0)!!.select()
        cell(0, "hearts").performLongClick()
        assertEquals(emptySet<String>(), PreferenceStoreImpl.favoriteEffectList)
    }

    @Test
    fun tapDownloadsUnpacksAndAddsASticker() {
        // The length is registered before the tap so the download's result can be described.
        EditorHost.describe(EffectStorage.getEffectFilePath(effect("hearts")), 3000)
        cell(1, "hearts").performClick()
        EditorHost.await { stickerView.stickers.isNotEmpty() }

        val dir = File(EffectStorage.effectDir, "hearts")
        // After unpacking, the folder holds exactly the video and its icon, with nothing else left
        // behind.
        assertEquals(setOf("hearts.mp4", "hearts.png"), dir.list()!!.toSet())
        val id = stickerView.stickers.single().stickerId
        assertEquals(id, a.stickerDurationHolders.single().stickerDurations.single().stickerId)
        val model = models().single() as VideoRenderModel
        assertEquals(id, model.uniqueId)
        // The model spans the registered 3000 ms from time 0.
        assertEquals(0..3000, model.range)
        assertEquals(File(dir, "hearts.mp4").path, model.videoPath)
    }

    @Test
    fun movesKeyframesTimesAndDeletesASticker() {
        // The files are placed on disk first.
        placeDownloaded("hearts")
        cell(1, "hearts").performClick()
        EditorHost.idle()
        val sticker = stickerView.stickers.single()
        val row = a.stickerDurationHolders.single()
        val track = row.stickerDurations.single()
        // The row is drawn before edgeX reads its geometry.
        EditorHost.draw(row)

        // Drag the sticker at 1.5 s: a second keyframe, placed where it was dropped.
        a.videoRender.currentFrame = 1500
        val c = sticker.getMappedCenterPoint()
        EditorHost.drag(stickerView, c.x, c.y, 40f)
        val model = models().single() as VideoRenderModel
        assertEquals(listOf(0, 1500), model.keyframes.map { it.frameTime })
        // The drop point moves the sticker right, so the new keyframe's translateX is positive.
        assertTrue(model.keyframes[1].translateX > 0f)
        // The keyframe in force is handed out as a copy: showing the playhead at 2 s leaves the stored one as it was.
        val stored = model.keyframes[1].copy()
        a.viewModel.currentPositionLiveData.value = 2000
        EditorHost.idle()
        assertEquals(stored, model.keyframes[1])
        assertNotSame(model.keyframes[1], findPositionKeyframe(model.keyframes, 2000))

        // Drag the row's start handle, then its end handle, a tenth of the row in: each edge is
        // drawn under the finger, and sticker and model follow.
        fun edgeX(time: Int) = track.handleHeight + time * track.scale / track.layer.toFloat()
        // The drag starts at x = 1 on the start handle and moves right by a tenth of the row; the
        // check allows 1 px off.
        EditorHost.drag(row, 1f, row.height / 2f, row.width / 10f)
        assertEquals(1f + row.width / 10f, edgeX(track.range.first), 1f)
        // The end-handle drag starts 2 px right of the current end edge.
        val endX = edgeX(track.range.last) + 2f
        EditorHost.drag(row, endX, row.height / 2f, -row.width / 10f)
        assertEquals(endX - row.width / 10f, edgeX(track.range.last), 1f)
        // The model's range follows the row's new range, and the sticker's time range starts at
        // the same point.
        assertEquals(track.range, models().single().range)
        assertEquals(track.range.first, sticker.timeRange.x)

        // A tap beside the video clears the selection; a tap on the sticker selects it and offers delete.
        val label = a.findViewById<View>(R.id.tv_total_duration)
        // The window position of the duration label gives a point outside the video for the tap
        // that clears.
        val at = IntArray(2).also { label.getLocationInWindow(it) }
        // Down and up are sent to the decor view, so the touch goes through normal window
        // dispatch.
        EditorHost.touch(a.window.decorView, MotionEvent.ACTION_DOWN, at[0] + 1f, at[1] + 1f)
        EditorHost.touch(a.window.decorView, MotionEvent.ACTION_UP, at[0] + 1f, at[1] + 1f)
        assertEquals(View.GONE, a.findViewById<View>(R.id.iv_delete).visibility)
        // The sticker's time is set to the start of its trimmed range, so the sticker is active at
        // the moment it is tapped.
        stickerView.currentTime = track.range.first
        val p = sticker.getMappedCenterPoint()
        EditorHost.touch(stickerView, MotionEvent.ACTION_DOWN, p.x, p.y)
        EditorHost.touch(stickerView, MotionEvent.ACTION_UP, p.x, p.y)
        // Tapping the sticker also selects its entry in the row.
        assertEquals(track, row.currentHandlingSticker)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.iv_delete).visibility)
        // Delete must remove the sticker, its row entry and its model together.
        a.findViewById<ImageView>(R.id.iv_delete).performClick()
        EditorHost.idle()
        assertTrue(stickerView.stickers.isEmpty())
        assertTrue(row.stickerDurations.isEmpty())
        assertTrue(models().isEmpty())
    }

    @Test
    fun failedDownloadLeavesTheStickerReadyToRetry() {
        // An error RxJava can't deliver ends the app on a device.
        val undelivered = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { undelivered += it }
        // The server is stopped before the tap, so the download fails.
        server.stop()
        cell(1, "hearts").performClick()
        EditorHost.await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(a.getString(R.string.download_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, cell(1, "hearts").findViewById<View>(R.id.iv_download).visibility)
        assertEquals(View.GONE, cell(1, "hearts").findViewById<View>(R.id.cv_progress).visibility)
        // No partial archive is left in the effect folder after the failure.
        assertFalse(File(EffectStorage.effectDir, "hearts/hearts.zip").exists())

        // With a new server and the length registered, the same cell retries and ends with a
        // sticker.
        server = EditorHost.server()
        EditorHost.describe(EffectStorage.getEffectFilePath(effect("hearts")), 3000)
        cell(1, "hearts").performClick()
        EditorHost.await { stickerView.stickers.isNotEmpty() }
        // The checks on undelivered errors cover both the failure and the retry.
        assertEquals(emptyList<Throwable>(), undelivered)
    }

    @Test
    fun rowsAreCappedByDeviceLevel() {
        placeDownloaded("sparkle")
        // Level 1 caps at 8 rows, level 2 at 10, any other level at 4; on level 2, 11 taps must
        // leave 10 rows.
        val max = when (FxApplication.deviceLevel) { 1 -> 8; 2 -> 10; else -> 4 }
        // Every tap adds the same effect from disk, and the tap past the cap is refused.
        repeat(max + 1) { cell(1, "sparkle").performClick(); EditorHost.idle() }
        // The cap holds for both the row views and the stickers, and the refused tap shows a
        // toast.
        assertEquals(max, a.findViewById<LinearLayout>(R.id.ll_sticker_duration_container).childCount)
        assertEquals(max, stickerView.stickers.size)
        assertEquals(a.getString(R.string.sticker_track_exceed_max), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lockedStickerLeadsToTheAdUnlockOrThePaywall() {
        // A ready reward ad: the unlock dialog; its "unlock all" opens the paywall.
        cell(1, "snow").performClick()
        // The paywall opened from the dialog is marked as coming from the unlock dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_unlock_all).performClick()
        assertEquals("unlock dialog", shadowOf(a).nextStartedActivity.getStringExtra("from_where"))
        // Watching the ad unlocks it: the badge goes, the download mark shows.
        cell(1, "snow").performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_unlock).performClick()
        // The idle lets the unlock update the cell before its views are checked.
        EditorHost.idle()
        assertEquals(View.GONE, cell(1, "snow").findViewById<View>(R.id.iv_vip).visibility)
        assertEquals(View.VISIBLE, cell(1, "snow").findViewById<View>(R.id.iv_download).visibility)
        // A long press on a locked one opens the paywall.
        cell(1, "fire").performLongClick()
        val vip = shadowOf(a).nextStartedActivity
        // The paywall opened from the locked cell is GetVipActivity, marked as coming from the
        // editor's sticker panel.
        assertEquals(GetVipActivity::class.java.name, vip.component!!.className)
        assertEquals("EditInterfaceSticker", vip.getStringExtra("from_where"))
    }
}
