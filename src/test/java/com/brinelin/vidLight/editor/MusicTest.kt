/*
 * Exercises the editor's music panel under Robolectric against a local content server. It covers
 * listing the config's albums, previewing, downloading and adding tracks, and trimming and placing
 * them on the timeline. It also covers sound effects that shorten placed music and importing audio
 * from a device video. setUp starts the server, clears state, opens the editor from Home and opens
 * the panel on its music list; tearDown stops whichever server is current and resets RxJava's
 * hooks. Media players are recorded as Robolectric creates them so player() can find the one for a
 * source, and trimAndPlace is the shared step that confirms the trim panel and returns the placed
 * entry.
 */
package com.brinelin.vidLight.editor

import android.app.Activity
import android.content.ContentValues
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.editor.ui.MusicEffectAdapter
import app.effect.download.MusicStorage
import app.media.AppConfig
import app.media.PreferenceStoreImpl
import app.media.importMusicList
import com.brinelin.vidLight.EditorHost
import com.brinelin.vidLight.MediaStoreStandIn
import com.brinelin.vidLight.R
import com.brinelin.vidLight.common.config.AppConfigManager
import com.brinelin.vidLight.model.MusicGroup
import com.brinelin.vidLight.ui.activity.ImportMusicActivity
import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.view.MusicDurationView
import com.brinelin.vidLight.ui.view.SeekBarView
import com.google.android.material.tabs.TabLayout
import contentserver.ContentServer
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Issue 10: music from the editor's music panel, and music imported from a video. */
@RunWith(RobolectricTestRunner::class)
class MusicTest {
    /**
     * lateinit and reassignable: a test that stops the server starts a new one here, so tearDown
     * stops the one that is live.
     */
    private lateinit var server: ContentServer
    private lateinit var a: MainActivity
    /**
     * Filled by the create listener in setUp with every shadow player, in creation order, so the
     * newest one is last.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        server = EditorHost.server()
        EditorHost.clean()
        a = EditorHost.openFromHome()
        // The listener is set before the panel opens, so every preview player created afterwards
        // is captured.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // The first tap, on the activity's button, opens the panel; the second, on the panel's own
        // view with the same id, selects the music list.
        a.findViewById<View>(R.id.tv_music).performClick()
        EditorHost.idle()
        panel.findViewById<View>(R.id.tv_music).performClick()
        EditorHost.idle()
    }

    @After
    fun tearDown() {
        server.stop()
        RxJavaPlugins.reset()
    }

    /**
     * A getter rather than a stored value, so every use looks up the fragment's current view.
     */
    private val panel get() = a.musicCutFragment.requireView()
    private val pager get() = panel.findViewById<ViewPager2>(R.id.view_pager2)

    /** The row named [name] on music page [page] (0 Import, then the config's albums). */
    private fun row(page: Int, name: String): View {
        val list = EditorHost.page(pager, page).findViewById<RecyclerView>(R.id.rv_music)
        // Import rows and album rows use different name views, so the elvis operator takes
        // whichever one the row has. Only laid-out children are searched, and first throws if no
        // row shows the name.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { (it.findViewById<TextView>(R.id.tv_music_name) ?: it.findViewById(R.id.tv_import_music_name)).text == name }
    }

    /**
     * The string is converted with DataSource.toDataSource to match the key Robolectric stores.
     * last picks the newest player, since previewing the same source again creates another player.
     */
    private fun player(source: String) = players.last { it.dataSource == DataSource.toDataSource(source) }

    /** Trims the open cutout panel to start a quarter in, confirms, and returns the placed track. */
    private fun trimAndPlace() = panel.findViewById<SeekBarView>(R.id.seek_bar_view).let { bar ->
        val cutter = bar.resources.getDrawable(R.drawable.ic_audio_cutter_left, null)
        // The handle is the cutter drawable scaled to the bar's height with its aspect kept; a 30
        // x 60 drawable on an 80-px bar gives 30 * 80 / 60 = 40 px, in integer arithmetic.
        val handle = cutter.intrinsicWidth * bar.height / cutter.intrinsicHeight
        // The drag starts 1 px inside the left handle and moves right by a quarter of the track
        // area between the two handles.
        EditorHost.drag(bar, handle - 1f, bar.height / 2f, (bar.width - 2f * handle) / 4)
        // Confirming the cut-out panel places the trimmed track on the timeline.
        panel.findViewById<View>(R.id.iv_cut_out_up).performClick()
        EditorHost.idle()
        // single() fails unless exactly one entry is placed, which is why callers run this on a
        // fresh timeline.
        panel.findViewById<MusicDurationView>(R.id.music_duration_view).mMusicDurationList.single()
    }

    @Test
    fun listsTheConfigsGroupsAndPreviewsATrack() {
        val tabs = panel.findViewById<TabLayout>(R.id.tab_layout_music)
        // The Import tab always comes first, before the config's albums.
        assertEquals(listOf("Import", "Popular", "Chill"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Page 1, Popular, is expected to hold three tracks.
        assertEquals(3, EditorHost.page(pager, 1).findViewById<RecyclerView>(R.id.rv_music).adapter!!.itemCount)

        // A tap on the cover streams the track and fetches it meanwhile; a second tap pauses.
        row(1, "sunny_day").findViewById<View>(R.id.iv_music_colver).performClick()
        // The test waits for the local file, so the download made during the preview has finished
        // before the player is checked.
        EditorHost.await { File(MusicStorage.getMusicFilePath("sunny_day")).length() > 0 }
        // The started player is keyed by the server URL, so the preview streams rather than
        // waiting for the file.
        assertEquals(State.STARTED, player("http://localhost:8089/music/sunny_day.m4a").state)
        // A second tap on the same cover pauses that same player; it does not create a new one.
        row(1, "sunny_day").findViewById<View>(R.id.iv_music_colver).performClick()
        assertEquals(State.PAUSED, player("http://localhost:8089/music/sunny_day.m4a").state)
    }

    @Test
    fun addDownloadsAFreeTrackAndAPaidOneNeedsVip() {
        val row = row(1, "night_drive")
        val list = EditorHost.page(pager, 1).findViewById<RecyclerView>(R.id.rv_music)
        // The adapter position of a different row, used below to rebind this holder mid-download.
        val other = list.getChildAdapterPosition(row(1, "sunny_day"))
        row.findViewById<View>(R.id.iv_add_to_music).performClick()
        // The spinner replaces the add button while the download runs.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.progress_loading).visibility)
        // Rebound to another track mid-download, as a scroll does, the row shows that track's add button.
        val holder = list.getChildViewHolder(row)
        (list.adapter as MusicEffectAdapter).onBindViewHolder(holder, other)
        assertEquals(View.GONE, row.findViewById<View>(R.id.progress_loading).visibility)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.iv_add_to_music).visibility)
        (list.adapter as MusicEffectAdapter).onBindViewHolder(holder, holder.adapterPosition)
        EditorHost.await { row(1, "night_drive").findViewById<View>(R.id.iv_add_to_music).isSelected }
        assertEquals(View.GONE, row(1, "night_drive").findViewById<View>(R.id.progress_loading).visibility)
        assertTrue(File(MusicStorage.getMusicFilePath("night_drive")).length() > 0)
        // Added once downloaded: the trim panel plays the file.
        row(1, "night_drive").findViewById<View>(R.id.iv_add_to_music).performClick()
        EditorHost.idle()
        // Once the file is downloaded, add opens the trim panel, whose player uses the local file
        // path.
        assertEquals(State.STARTED, player(MusicStorage.getMusicFilePath("night_drive")).state)

        // The panel is reopened on the music list before the paid track is tried.
        panel.findViewById<View>(R.id.tv_music).performClick()
        EditorHost.idle()
        row(1, "big_beat").findViewById<View>(R.id.iv_add_to_music).performClick()
        // Adding a paid track starts the paywall, marked with this from_where value.
        assertEquals("EditInterfaceMusic", shadowOf(a).nextStartedActivity.getStringExtra("from_where"))
    }

    @Test
    fun trimmedTrackIsPlacedAndFollowsTheEditorsPlayback() {
        // Copying the file into its storage path puts the track on disk before its row is used.
        File("src/test/resources/content/music/soft_piano.m4a").copyTo(File(MusicStorage.getMusicFilePath("soft_piano")))
        row(2, "soft_piano").findViewById<View>(R.id.iv_add_to_music).performClick()
        EditorHost.idle()
        val music = trimAndPlace()
        // The 10 s track is cut a quarter in: 10000 / 4 = 2500, so the source plays 2500..10000
        // and is placed at 0..7500 on the timeline.
        assertEquals(2500..10000, music.timestampRange)
        assertEquals(0..7500, music.range)
        // The placed entry is the only track the media player manager holds.
        assertEquals(listOf(music), a.mediaPlayerManager.musicModels)

        // Play: the track starts where the playhead is inside it; pause pauses it.
        a.findViewById<ImageButton>(R.id.ib_video_controller).performClick()
        // The playhead is reported at 1000 ms, so the track should start at 2500 + 1000 = 3500 ms
        // into the file; the 700 ms slack in the check below covers time that passes before the
        // read.
        a.videoRender.frameListener!!.invoke(1000)
        EditorHost.idle()
        val track = player(music.path)
        assertEquals(State.STARTED, track.state)
        assertTrue(track.currentPositionRaw in 3500..4200)
        a.findViewById<ImageButton>(R.id.ib_video_controller).performClick()
        EditorHost.idle()
        assertEquals(State.PAUSED, track.state)
        // The bar lays out too narrow for one wave bar, and wide enough for more than its 201 heights.
        val bar = panel.findViewById<SeekBarView>(R.id.seek_bar_view)
        val cutter = bar.resources.getDrawable(R.drawable.ic_audio_cutter_left, null)
        val handle = cutter.intrinsicWidth * bar.height / cutter.intrinsicHeight
        // There is no assertion here: the test passes only if layout throws nothing at either
        // width.
        for (width in listOf(2 * handle + 60, 2 * handle + 3700)) bar.layout(0, 0, width, bar.height)
    }

    @Test
    fun previewPlaysAgainAfterReopeningAndAFailedAddCanBeRetried() {
        row(1, "sunny_day").findViewById<View>(R.id.iv_music_colver).performClick()
        // The panel is closed and reopened, then the same track is previewed again.
        panel.findViewById<View>(R.id.iv_music_up).performClick()
        panel.findViewById<View>(R.id.tv_music).performClick()
        EditorHost.idle()
        row(1, "sunny_day").findViewById<View>(R.id.iv_music_colver).performClick()
        EditorHost.idle()
        // players.last() is the player created by the second preview.
        assertEquals(State.STARTED, players.last().state)

        // Without the server the add fails: the spinner gives way to the button again, and a retry downloads.
        server.stop()
        // A preview's failed download ends nothing (an error RxJava can't deliver ends the app on a
        // device), and the track is free to download again.
        val undelivered = mutableListOf<Throwable>()
        // Errors RxJava cannot deliver are collected here instead of crashing, and the list must
        // stay empty.
        RxJavaPlugins.setErrorHandler { undelivered += it }
        row(1, "night_drive").findViewById<View>(R.id.iv_music_colver).performClick()
        // The preview's download must drop out of activeDownloads; the idle that follows lets its
        // callbacks run before the check.
        EditorHost.await { "night_drive" !in MusicStorage.activeDownloads }
        EditorHost.idle()
        assertEquals(emptyList<Throwable>(), undelivered)
        val row = row(1, "night_drive")
        row.findViewById<View>(R.id.iv_add_to_music).performClick()
        // The spinner hides once the add fails.
        EditorHost.await { row.findViewById<View>(R.id.progress_loading).visibility == View.GONE }
        assertEquals(a.getString(R.string.px_effect_download_fail), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.iv_add_to_music).visibility)
        // A fresh server is stored in the field, so tearDown stops this one.
        server = EditorHost.server()
        row.findViewById<View>(R.id.iv_add_to_music).performClick()
        // The retry of the same row must complete a download.
        EditorHost.await { File(MusicStorage.getMusicFilePath("night_drive")).length() > 0 }
    }

    @Test
    fun aSoundPlacedLaterIsUntrimmedAndCutsTheMusicShort() {
        File("src/test/resources/content/music/soft_piano.m4a").copyTo(File(MusicStorage.getMusicFilePath("soft_piano")))
        File("src/test/resources/content/sounds/applause.m4a").copyTo(File(MusicStorage.getMusicFilePath("applause")))
        row(2, "soft_piano").findViewById<View>(R.id.iv_add_to_music).performClick()
        EditorHost.idle()
        val music = trimAndPlace()

        // The playhead is set to 2000 ms before the sound panel opens, so a sound added next
        // starts there.
        a.viewModel.currentPositionLiveData.value = 2000
        // With no Import group in front, the sound panel opens on its first group.
        val config = AppConfigManager.appConfigBean!!
        val sounds = config.music_config!!
        // An empty group is added for a moment so the sound panel has two tabs. copy leaves the
        // original config object untouched, and it is put back at once after the panel is built.
        config.music_config = sounds.copy(effectMusicGroups = sounds.effectMusicGroups + MusicGroup("More", "", emptyList()))
        panel.findViewById<View>(R.id.tv_effect).performClick()
        EditorHost.idle()
        config.music_config = sounds
        val tabs = panel.findViewById<TabLayout>(R.id.tab_layout_music)
        assertEquals(listOf("Sounds", "More"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Page 0 is the first sound group, not an Import page.
        assertEquals(0, pager.currentItem)
        row(0, "applause").findViewById<View>(R.id.iv_add_to_music).performClick()
        EditorHost.idle()
        // The sound is confirmed without dragging the trim bar.
        panel.findViewById<View>(R.id.iv_cut_out_up).performClick()
        EditorHost.idle()
        val placed = panel.findViewById<MusicDurationView>(R.id.music_duration_view).mMusicDurationList
        assertEquals(listOf("soft_piano", "applause"), placed.map { it.name })
        // The sound keeps its full 0..8000 source and is placed at 2000..10000, from the playhead
        // onward.
        assertEquals(0..8000, placed[1].timestampRange)
        assertEquals(2000..10000, placed[1].range)
        // music is the same entry placed earlier, and its range is now cut from 0..7500 to
        // 0..2000, ending where the sound begins.
        assertEquals(0..2000, music.range)
    }

    @Test
    fun importsMusicFromADeviceVideo() {
        // The video file is a copy of clip.mp4 under a new name in filesDir.
        val video = File(a.filesDir, "holiday.mp4").apply { File(a.filesDir, "clip.mp4").copyTo(this) }
        val row = ContentValues().apply {
            // This row is what the import screen lists as a camera video.
            put(MediaStore.MediaColumns.BUCKET_ID, 1); put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera")
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4"); put(MediaStore.MediaColumns.DISPLAY_NAME, video.name)
            put(MediaStore.MediaColumns.DATA, video.absolutePath)
            put(MediaStore.MediaColumns.DURATION, 8000L); put(MediaStore.MediaColumns.SIZE, video.length())
            put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        }
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val uri = a.contentResolver.insert(MediaStore.Files.getContentUri("external"), row)!!
        // Video content URI that carries the id of the inserted row.
        val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(uri.lastPathSegment).build()
        // Opening the video URI yields the copied file's bytes.
        shadowOf(a.contentResolver).registerInputStreamSupplier(videoUri) { video.inputStream() }
        // Registers metadata for the URI's data source so a metadata retriever used on it gets a
        // value.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a, videoUri), 9, "8000")

        // The Import page's button opens ImportMusicActivity for request 10001.
        EditorHost.page(pager, 0).findViewById<View>(R.id.btn_import_music).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        // The mask keeps the low 16 bits, so a code carrying extra high bits, as a request sent
        // from a fragment can, still compares equal to 10001.
        assertEquals(10001, request.requestCode and 0xffff)
        // An import still running when the system destroys the screen stores no track.
        val gone = Robolectric.buildActivity(ImportMusicActivity::class.java, request.intent).setup()
        EditorHost.await { gone.get().findViewById<RecyclerView>(R.id.rv_video).childCount == 1 }
        gone.get().findViewById<RecyclerView>(R.id.rv_video).getChildAt(0).performClick()
        gone.get().findViewById<View>(R.id.btn_import_music).performClick()
        // The copy has begun on the io thread (the main looper isn't run meanwhile, so no result is
        // delivered); destroyed before that, the import would be cancelled before it ever ran.
        val clicked = System.currentTimeMillis()
        // The test busy-waits up to 10 s, sleeping 5 ms between checks, for the first file to
        // appear in import_music.
        while (File(AppConfig.getDirPath("import_music")).listFiles().isNullOrEmpty() && System.currentTimeMillis() - clicked < 10_000) Thread.sleep(5)
        // The screen is paused, stopped and destroyed while the copy is still running.
        gone.pause().stop().destroy()
        // The copy runs to the full length of the video even though its screen is gone.
        EditorHost.await { File(AppConfig.getDirPath("import_music")).listFiles()!!.any { it.length() == video.length() } }
        // The sleep and idle let any callback posted after the copy run before the list is
        // checked.
        Thread.sleep(100)
        EditorHost.idle()
        // No track name is stored for the destroyed screen's import.
        assertTrue(PreferenceStoreImpl.importMusicList.isNullOrEmpty())
        // A second instance built from the same request runs the import that is allowed to finish.
        val import = Robolectric.buildActivity(ImportMusicActivity::class.java, request.intent).setup().get()
        EditorHost.await { import.findViewById<RecyclerView>(R.id.rv_video).childCount == 1 }
        import.findViewById<RecyclerView>(R.id.rv_video).getChildAt(0).performClick()
        EditorHost.idle()
        // Selecting the video starts a preview in the screen's own player.
        assertEquals(State.STARTED, shadowOf(import.mediaPlayer).state)
        import.findViewById<View>(R.id.btn_import_music).performClick()
        // The screen finishes itself once the import is done.
        EditorHost.await { import.isFinishing }

        val result = shadowOf(import)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val music = result.resultIntent.getSerializableExtra("import_music") as com.brinelin.vidLight.model.MusicEffect
        // The imported file has the same size as the whole video file.
        assertEquals(video.length(), File(music.downloadUrl).length())
        assertTrue(File(music.downloadUrl).parentFile!!.name == "import_music")
        // The name is stored in preferences, which is what the Import page lists.
        assertTrue(PreferenceStoreImpl.importMusicList.contains(music.name))
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result.resultIntent)
        EditorHost.idle()
        // It shows on the Import page and can be placed.
        row(0, music.name).findViewById<View>(R.id.iv_add_to_music).performClick()
        EditorHost.idle()
        // The placed track plays the imported file path.
        assertEquals(music.downloadUrl, trimAndPlace().path)
    }
}
