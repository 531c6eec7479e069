/*
 * Drives InspirationActivity with the same extras a Home card sends, against a ContentServer that
 * serves src/test/resources/content on port 8089. Each test starts the server after Screens.reset
 * and stops it afterwards. The first test follows the tapped video from the server into the player
 * and its cache, then through the pause and play controls. The second checks the storage gate in
 * front of the picker and the back button. Both tests end by taking the controller through pause,
 * stop and destroy.
 */
package com.brinelin.vidLight.screens

import android.Manifest
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brinelin.vidLight.R
import com.brinelin.vidLight.common.config.AppConfigManager
import com.brinelin.vidLight.screens.Screens.nextStarted
import com.brinelin.vidLight.screens.Screens.until
import com.brinelin.vidLight.ui.activity.InspirationActivity
import com.brinelin.vidLight.ui.activity.SelectVideoActivity
import com.google.android.exoplayer2.Player
import com.leochuan.ScaleLayoutManager
import contentserver.ContentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InspirationTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server. The port must
     * match the host in the URL asserted in carouselPlaysServedVideo.
     */
    private val server = ContentServer(File("src/test/resources/content"), 8089)

    @Before
    fun setUp() {
        Screens.reset()
        // Started before any activity is built, so the first fetch finds it listening.
        server.start()
    }

    @After
    fun tearDown() = server.stop()

    /** Opened as a Home card does: the config's videos and the tapped index. */
    private fun inspiration(index: Int) = Robolectric.buildActivity(InspirationActivity::class.java,
        Intent(Screens.app, InspirationActivity::class.java)
            .putExtra("feature_video_list", ArrayList(AppConfigManager.appConfigBean!!.homesource_config!!.items))
            .putExtra("feature_video_index", index)).setup()

    /** The carousel holds every config video; the tapped one is fetched from the server through the cache and plays. */
    @Test
    fun carouselPlaysServedVideo() {
        // Index 1 is the second config item. The URL expected below ends in home/rain.mp4.
        val controller = inspiration(1)
        val activity = controller.get()
        val carousel = activity.findViewById<RecyclerView>(R.id.rv_videos)
        assertTrue(carousel.layoutManager is ScaleLayoutManager)
        // 4 is the number of items in the config list passed in.
        assertEquals(4, carousel.adapter!!.itemCount)
        val player = activity.player!!
        // The HTTP fetch is not done when setup returns, so the test waits for the ready state.
        until { player.playbackState == Player.STATE_READY }
        assertEquals("http://localhost:8089/home/rain.mp4", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        // The cache commits the fetched span when the load closes, which may come after ready.
        until { activity.videoCache!!.cacheSpace > 0 }
        // Once the video is ready, the container is shown and the progress bar is hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.video_container).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)

        // A click on the carousel pauses playback at once.
        carousel.performClick()
        assertFalse(player.playWhenReady)
        // The play button is not shown at the moment of the pause, so the test waits for it.
        until { activity.findViewById<View>(R.id.ib_play).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.ib_play).performClick()
        assertTrue(player.playWhenReady)
        controller.pause().stop().destroy()
    }

    /** Start making asks for storage, then passes the gate to the picker; back closes the screen. */
    @Test
    fun startMakingOpensPickerAndBackCloses() {
        val controller = inspiration(0)
        val activity = controller.get()
        // Start making is gated on read storage, and grant answers that request before the picker
        // is expected.
        activity.findViewById<View>(R.id.tv_start_making).performClick()
        Screens.grant(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(SelectVideoActivity::class.java.name, nextStarted().component?.className)

        activity.findViewById<View>(R.id.iv_back).performClick()
        // The activity is not marked finishing at the instant of the click, so the test waits for
        // it.
        until { activity.isFinishing }
        controller.pause().stop().destroy()
    }
}
