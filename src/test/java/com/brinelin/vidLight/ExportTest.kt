package com.brinelin.vidLight

import android.media.MediaFormat
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.effect.download.EffectStorage
import app.filter.GhostFilter
import app.gl.filter.FilterGroup
import app.gl.filter.SnapshotFilter
import app.media.AppConfig
import app.render.model.VideoRenderModel
import app.video.editor.render.filter.ExternalTextureFilter
import com.brinelin.vidLight.EditorHost.frame
import com.brinelin.vidLight.EditorHost.glDone
import com.brinelin.vidLight.EditorHost.idle
import com.brinelin.vidLight.SketchExportHost.waitFor
import com.brinelin.vidLight.common.config.AppConfigManager
import com.brinelin.vidLight.model.MusicModel
import com.brinelin.vidLight.ui.activity.HomeActivity
import com.brinelin.vidLight.ui.activity.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDecodedFrames::class, ShadowEncoderSurface::class, ShadowExportLayers::class])
class ExportTest {

    /**
     * Issue 12: with a downloaded sticker, an effect held over a time range and a music track, iv_save records
     * the frames in time order through the effect, sticker and watermark layers, mixes the placed music into
     * my_project/<ms>.mp4, opens Share with it, and Home lists it.
     */
    @Test
    fun exportRecordsMixesAndHandsTheProjectToShare() {
        val server = EditorHost.server()
        EditorHost.clean()
        val main = EditorHost.open()
        // The sticker panel: tap the "hearts" sticker on the Hot page; it downloads from the content server and is added at 0 ms.
        val hearts = EffectStorage.getEffectFilePath(AppConfigManager.appConfigBean!!.effect_config!!.items.first { it.effectName == "hearts" })
        EditorHost.describe(hearts, 3000)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hearts), ShadowMediaPlayer.MediaInfo(3000, 0))
        main.findViewById<View>(R.id.tv_sticker).performClick()
        idle(600)
        val grid = EditorHost.page(main.stickerFragment.requireView().findViewById<ViewPager2>(R.id.view_pager2), 1).findViewById<RecyclerView>(R.id.rv_sticker)
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { it.tag == "hearts" }.performClick()
        val sticker = try { waitFor(stepMs = 50) { glDone(main); main.videoRender.modelList.singleOrNull() as VideoRenderModel? } } finally { server.stop() }
        // The effect panel: hold the first effect card (ghost) while the video plays about 1 s.
        main.findViewById<View>(R.id.tv_filter).performClick()
        idle(600)
        val card = main.filterFragment.requireView().findViewById<RecyclerView>(R.id.rv_effects).findViewHolderForAdapterPosition(0)!!.itemView
        card.performLongClick()
        frame(main, 500)
        frame(main, 500)
        EditorHost.touch(card, MotionEvent.ACTION_UP)
        glDone(main)
        val effect = main.videoRender.effectList.single()
        // A surface change (a rotation, a resize) rebuilds the preview, and the sticker's layer with it.
        main.videoRender.onSurfaceChanged(null, main.videoRender.glSurfaceView.width, main.videoRender.glSurfaceView.height)
        frame(main, 30)
        assertTrue(main.videoRender.renderPipeline!!.findFilter(sticker.uniqueId) is ExternalTextureFilter)

        val video = main.videoRender.videoInfo.path
        val music = File(main.filesDir, "song.m4a")
        File("src/test/resources/content/music/soft_piano.m4a").copyTo(music)
        // The host's extractor reads the device encoder's output (temp.mp4), the music and the video's own sound.
        fun track(path: String, mime: String, size: Int) = ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
            MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime); setLong(MediaFormat.KEY_DURATION, EditorHost.DURATION * 1000L) }, ByteArray(size))
        track(AppConfig.getFilePath("temp.mp4"), "video/avc", 300)
        track(music.path, "audio/mp4a-latm", 200)
        track(video, "audio/mp4a-latm", 100)
        // Placed as MusicCutFragment.addMusicEffect leaves it: 200..700 ms of the video plays 0..500 ms of the song.
        main.viewModel.musicList.value = arrayListOf(MusicModel("1", "song", music.path, 200..700, 0..500, EditorHost.DURATION))

        ShadowEncoderSurface.frameTimesNs.clear()
        ShadowExportLayers.frames.clear()
        main.findViewById<View>(R.id.iv_save).performClick()
        val share = waitFor(stepMs = 30) { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == ShareActivity::class.java.name } }
        // One frame per 30 ms tick at the player's position, position 0 left out, up to the end of the video.
        assertEquals((30 until EditorHost.DURATION step 30).map { it * 1_000_000L }, ShadowEncoderSurface.frameTimesNs)
        // Every frame: the video group with the effect's timeline filter over its range, and the watermark (non-VIP);
        // the sticker's clip is drawn as its own layer over its range.
        val drawn = ShadowExportLayers.frames
        assertEquals(ShadowEncoderSurface.frameTimesNs.size, drawn.size)
        drawn.forEach { layers ->
            val timeline = layers.single { (layer, _) -> layer is FilterGroup && layer.name == "edit_video_uniqueId" }.second
            assertEquals(listOf(effect.uniqueId to effect.range), timeline.map { it.filter.name to it.range })
            assertTrue(timeline.single().filter is GhostFilter)
            assertEquals(1, layers.count { it.first is SnapshotFilter })
        }
        val stickerTimes = ShadowEncoderSurface.frameTimesNs.filterIndexed { i, _ -> drawn[i].any { (layer, _) -> layer is ExternalTextureFilter && layer.name == sticker.uniqueId } }
        assertEquals(30_000_000L, stickerTimes.first())
        assertTrue(stickerTimes.last() >= sticker.range.last * 1_000_000L && stickerTimes.last() < EditorHost.DURATION * 1_000_000L)
        val project = File(share.getStringExtra("preject_path")!!)
        assertEquals(File(AppConfig.getFilePath("my_project")), project.parentFile)
        // video 300 bytes, then the sound in timeline order: video 0..200, song 200..700, video 700..4000
        assertEquals(300L + 100 + 200 + 100, project.length())

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { home.projectPaths.takeIf { project.path in it } }
    }
}
