package com.brinelin.vidLight

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.encoder.RecordingListener
import app.encoder.VideoRecorder
import app.media.AppConfig
import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.activity.SelectVideoActivity
import com.brinelin.vidLight.ui.activity.TrimmerActivity
import com.brinelin.vidLight.ui.view.CutoutDurationView
import com.google.android.material.tabs.TabLayout
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSurface
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Issue 6: pick a video or an image from the device, trim it, and open the editor. */
@RunWith(RobolectricTestRunner::class)
class PickTrimTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var media: DeviceMedia

    @Before
    fun setUp() {
        media = DeviceMedia(app)
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /** The All/Video/Image tabs list the device's media; an album from the drop-down narrows them; back leaves. */
    @Test
    fun pickerListsMediaByTabAndAlbum() {
        val picker = openPicker()
        assertEquals(listOf(2, 1, 1), listOf("All", "Video", "Image").map { tiles(picker, it).childCount })

        picker.findViewById<View>(R.id.iv_fold).performClick()
        idle(500)
        val albums = picker.findViewById<RecyclerView>(R.id.rv_album_list)
        val rows = (0 until albums.childCount).map { albums.getChildAt(it) }
        assertEquals(setOf("Recent", "Camera", "Screenshots"), rows.map { it.findViewById<TextView>(R.id.tv_album_name).text.toString() }.toSet())
        rows.first { it.findViewById<TextView>(R.id.tv_album_name).text == "Screenshots" }.performClick()
        idle(500)
        assertEquals("Screenshots", picker.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(listOf(1, 0, 1), listOf("All", "Video", "Image").map { tiles(picker, it).childCount })

        picker.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(picker.isFinishing)
    }

    /** A video tile opens the trimmer with its uri; one the device cannot read opens nothing. */
    @Test
    fun videoTapOpensTrimmerOnlyForReadableVideo() {
        val picker = openPicker()
        tiles(picker, "Video").getChildAt(0).performClick()
        val trimmer = shadowOf(picker).nextStartedActivity
        assertEquals(TrimmerActivity::class.java.name, trimmer.component!!.className)
        assertEquals(media.videoUri, trimmer.getParcelableExtra<Uri>("video_uri"))

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, media.videoUri), RuntimeException("unreadable"))
        idle(600)
        tiles(picker, "Video").getChildAt(0).performClick()
        assertNull(shadowOf(picker).nextStartedActivity)
    }

    /** The trimmer plays, fills the trim bar with frames, and hands the whole clip to the editor unchanged. */
    @Test
    fun trimmerHandsWholeClipToEditor() {
        val trimmer = openTrimmer()
        assertEquals("00:06", text(trimmer, R.id.tv_total_duration))
        trimmer.findViewById<View>(R.id.iv_play).performClick()
        waitUntil("playback moves") { text(trimmer, R.id.tv_current_duration) != "00:00" }
        assertTrue(trimmer.findViewById<View>(R.id.iv_play).isSelected)

        trimmer.findViewById<View>(R.id.iv_confirm).performClick()
        val editor = startedFrom(trimmer)
        assertEquals(MainActivity::class.java.name, editor.component!!.className)
        assertArrayEquals(media.videoFile.readBytes(), File(editor.getStringExtra("video_path")!!).readBytes())
        assertTrue(trimmer.isFinishing)
    }

    /**
     * Both handles move; a move that would leave 3 s or less is refused; confirm cuts the chosen range
     * (VideoAudioMuxer over the extractor and muxer) and opens the editor with the cut file.
     */
    @Test
    fun trimmerCutsChosenRange() {
        val trimmer = openTrimmer()
        val bar = trimmer.findViewById<CutoutDurationView>(R.id.cutout_duration_view)
        val handle = bar.width - bar.trimmerBarWidth // two handles
        drag(bar, handle / 4f, bar.width - handle.toFloat())   // left handle to the end: refused
        assertEquals("00:06", text(trimmer, R.id.tv_total_duration))
        drag(bar, handle / 4f, handle / 4f + bar.trimmerBarWidth / 3f)   // left handle to 2 s
        drag(bar, bar.width - handle / 4f, handle * 3 / 4f + bar.trimmerBarWidth * 11 / 12f)   // right handle to 5.5 s
        assertEquals("00:03", text(trimmer, R.id.tv_total_duration))

        // The copy is named by the clock at the tap; the device's extractor knows every candidate.
        val samples = ByteArray(300) { it.toByte() }
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        val t0 = System.currentTimeMillis()
        trimmer.findViewById<View>(R.id.iv_confirm).performClick()
        for (t in t0..System.currentTimeMillis()) {
            val copy = AppConfig.tempFilePath("$t.mp4")
            mapOf(9 to "6000", 18 to "64", 19 to "112", 20 to "100000", 24 to "0").forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(copy, k, v) }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy), MediaFormat.createVideoFormat("video/avc", 64, 112), samples)
        }
        io.triggerActions()

        val editor = startedFrom(trimmer)
        assertEquals(MainActivity::class.java.name, editor.component!!.className)
        val cut = editor.getStringExtra("video_path")!!
        assertTrue(cut, cut.endsWith("_trimmer.mp4"))
        assertArrayEquals(samples, File(cut).readBytes())
    }

    /**
     * An image tile is copied and encoded behind the transcode dialog: the recorder draws it at its 30 fps
     * into the device encoder (the host's, below) until 5 s are muxed, then the editor opens with the video.
     * The video fits 1080x1920 with the image's aspect, both sides even, a portrait image wider than 9:16 too.
     */
    @Test
    @Config(shadows = [ShadowSurfaceEncoder::class, ShadowEncoderInput::class])
    fun imageBecomesFiveSecondVideoForEditor() {
        listOf(Size(1500, 2500) to Size(1080, 1800), Size(2400, 1200) to Size(1080, 540)).forEach { (image, expected) ->
            val file = File(app.cacheDir, "photo.png")
            file.outputStream().use { Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            media = DeviceMedia(app, file)
            File(AppConfig.tempDir()).listFiles()?.forEach { it.delete() }
            ShadowSurfaceEncoder.frameTimesUs.clear()
            val picker = openPicker()
            tiles(picker, "Image").getChildAt(0).performClick()
            waitUntil("transcode dialog") { picker.albumDialog != null }
            val copy = File(AppConfig.tempDir()).listFiles()!!.single { it.name != "output.mp4" }
            assertArrayEquals(media.imageFile.readBytes(), copy.readBytes())

            val editor = startedFrom(picker)
            assertEquals(MainActivity::class.java.name, editor.component!!.className)
            val video = File(editor.getStringExtra("video_path")!!)
            assertEquals(File(AppConfig.getFilePath("temp/output.mp4")), video)
            assertEquals(expected, ShadowSurfaceEncoder.videoSize)
            val times = ShadowSurfaceEncoder.frameTimesUs
            assertTrue(times.zipWithNext { a, b -> b - a }.all { it >= 1000L / 30 * 1000 })
            assertTrue(times.last() - times.first() in 5_000_000L until 5_200_000L)
            assertEquals(4L * times.size, video.length())   // every frame before the end of stream is muxed
            idle(100)
            assertFalse(picker.albumDialog!!.isShowing)
        }
    }

    /** An image the device cannot decode closes the transcode dialog and opens no editor. */
    @Test
    fun undecodableImageClosesTranscodeDialog() {
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        media = DeviceMedia(app, File(app.cacheDir, "broken.png").apply { writeBytes(ByteArray(64)) })
        val picker = openPicker()
        tiles(picker, "Image").getChildAt(0).performClick()
        waitUntil("transcode dialog closed") { picker.albumDialog?.isShowing == false }
        assertNull(shadowOf(picker).nextStartedActivity)
    }

    /** Decoding may end between the picker's request and its tryStart, so both sides try with both flags set: one encoder. */
    @Test
    @Config(shadows = [ShadowSurfaceEncoder::class, ShadowEncoderInput::class])
    fun recorderStartsOnce() {
        val prepared = CountDownLatch(1)
        val listener = object : RecordingListener {
            override fun onPrepared() = prepared.countDown()
            override fun onError(e: Exception) {}
            override fun onProgress(progress: Float) {}
        }
        ShadowSurfaceEncoder.created = 0
        val recorder = VideoRecorder(File(app.cacheDir, "once.mp4").path, media.imageFile.path, listener, Size(40, 30), 200_000L)
        waitUntil("image decoded") { recorder.isReady }
        recorder.isRequested = true
        recorder.tryStart()
        recorder.tryStart()
        assertEquals(1, ShadowSurfaceEncoder.created)
        assertTrue(prepared.await(10, TimeUnit.SECONDS))
    }

    private fun openPicker(): SelectVideoActivity {
        val picker = Robolectric.buildActivity(SelectVideoActivity::class.java).setup().get()
        waitUntil("tabs") { picker.findViewById<TabLayout>(R.id.tab_select_material).tabCount == 3 }
        return picker
    }

    private fun openTrimmer(): TrimmerActivity {
        val intent = Intent(app, TrimmerActivity::class.java).putExtra("video_uri", media.videoUri)
        // The player reads the trim bar's size when it is ready, so it may read the video only once
        // setup has laid the screen out, as on a device, where the first layout comes before the decoder.
        val loading = CountDownLatch(1)
        MediaStoreStandIn.openGate = loading
        val trimmer = Robolectric.buildActivity(TrimmerActivity::class.java, intent).setup().get()
        loading.countDown()
        MediaStoreStandIn.openGate = null
        val bar = trimmer.findViewById<CutoutDurationView>(R.id.cutout_duration_view)
        waitUntil("frames on the trim bar") { bar.frameList.size == 7 }
        return trimmer
    }

    /** Selects the tab titled [title] and returns the tile list of its page. */
    private fun tiles(picker: SelectVideoActivity, title: String): RecyclerView {
        val tabs = picker.findViewById<TabLayout>(R.id.tab_select_material)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == title }.view.performClick()
        idle(1000)
        val pager = picker.findViewById<ViewPager2>(R.id.view_pager2)
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!
        return page.itemView.findViewById(R.id.rv_material)
    }

    private fun drag(view: View, fromX: Float, toX: Float) {
        val y = view.height / 2f
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)
            .forEach { (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0)) }
        idle(100)
    }

    private fun startedFrom(activity: android.app.Activity): Intent {
        var next: Intent? = null
        waitUntil("an activity started") { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitUntil(what: String, done: () -> Boolean) {
        repeat(400) {
            if (done()) return
            idle(50)
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}

/**
 * The device encoder's part for a surface-fed codec: the size it was configured with, its input surface, each frame posted there encoded
 * into one 4-byte output buffer stamped with the time it was posted, and the end of stream.
 */
@Implements(MediaCodec::class)
class ShadowSurfaceEncoder : ShadowMediaCodec() {
    private var ended = false

    @Implementation
    fun createInputSurface(): Surface {
        videoSize = getInputFormat().run { Size(getInteger(MediaFormat.KEY_WIDTH), getInteger(MediaFormat.KEY_HEIGHT)) }
        created++
        return Surface(SurfaceTexture(0)).also { Shadow.extract<ShadowEncoderInput>(it).encoder = this }
    }

    @Implementation
    fun signalEndOfInputStream() = encode(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)

    @Synchronized
    fun encode(size: Int, flags: Int) {
        if (ended) return
        val index = native_dequeueInputBuffer(100_000L)
        if (index < 0) return   // no free buffer: the frame is dropped
        getBuffer(true, index)!!.apply { clear(); put(ByteArray(size)) }
        val timeUs = System.nanoTime() / 1000
        native_queueInputBuffer(index, 0, size, timeUs, flags)
        if (size > 0) frameTimesUs += timeUs
        ended = flags != 0
    }

    companion object {
        val frameTimesUs = CopyOnWriteArrayList<Long>()
        var videoSize: Size? = null
        @Volatile
        var created = 0
    }
}

/** A frame posted on the encoder's input surface goes to the encoder. */
@Implements(Surface::class)
class ShadowEncoderInput : ShadowSurface() {
    var encoder: ShadowSurfaceEncoder? = null

    @Implementation
    override fun unlockCanvasAndPost(canvas: Canvas) {
        super.unlockCanvasAndPost(canvas)
        encoder?.encode(4, 0)
    }
}
