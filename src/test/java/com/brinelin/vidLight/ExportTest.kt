package com.brinelin.vidLight

import android.media.MediaFormat
import android.view.View
import app.media.AppConfig
import com.brinelin.vidLight.SketchExportHost.waitFor
import com.brinelin.vidLight.model.MusicModel
import com.brinelin.vidLight.ui.activity.HomeActivity
import com.brinelin.vidLight.ui.activity.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDecodedFrames::class, ShadowEncoderSurface::class])
class ExportTest {

    /** Issue 12: iv_save records the frames in time order, mixes the placed music into my_project/<ms>.mp4, opens Share with it, and Home lists it. */
    @Test
    fun exportRecordsMixesAndHandsTheProjectToShare() {
        val main = EditorHost.open()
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
        main.findViewById<View>(R.id.iv_save).performClick()
        val share = waitFor(stepMs = 30) { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == ShareActivity::class.java.name } }
        // One frame per 30 ms tick at the player's position, position 0 left out, up to the end of the video.
        assertEquals((30 until EditorHost.DURATION step 30).map { it * 1_000_000L }, ShadowEncoderSurface.frameTimesNs)
        val project = File(share.getStringExtra("preject_path")!!)
        assertEquals(File(AppConfig.getFilePath("my_project")), project.parentFile)
        // video 300 bytes, then the sound in timeline order: video 0..200, song 200..700, video 700..4000
        assertEquals(300L + 100 + 200 + 100, project.length())

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { home.projectPaths.takeIf { project.path in it } }
    }
}
