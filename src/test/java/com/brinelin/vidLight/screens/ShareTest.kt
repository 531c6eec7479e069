/*
 * Drives ShareActivity opened as Home opens it, with a project video copied into the projects
 * folder before each test. The tests cover playback with the seek bar and time labels, saving into
 * the media store and sending the file to apps through the FileProvider. They also cover the
 * one-time rating dialog and the home button. Waiting goes through Screens.until and nextStarted
 * as in the other screen tests. Each test leaves the screen through onBackPressed.
 */
package com.brinelin.vidLight.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.media.PreferenceStoreImpl
import app.media.isAppScore
import com.brinelin.vidLight.R
import com.brinelin.vidLight.screens.Screens.nextStarted
import com.brinelin.vidLight.screens.Screens.until
import com.brinelin.vidLight.ui.activity.HomeActivity
import com.brinelin.vidLight.ui.activity.ShareActivity
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import per.wsj.library.AndRatingBar
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * Set in setUp, so each test gets a fresh copy, and tests may delete it.
     */
    private lateinit var video: File

    @Before
    fun setUp() {
        Screens.reset()
        // The file must exist before share() is called, because the intent carries its path and
        // playback starts on open.
        video = Screens.projectVideo("1000.mp4")
    }

    /**
     * These are the same extras that HomeTest checks Home sends: is_from_home set to true and the
     * project path under "preject_path".
     */
    private fun share() = Robolectric.buildActivity(ShareActivity::class.java,
        Intent(Screens.app, ShareActivity::class.java).putExtra("is_from_home", true).putExtra("preject_path", video.path)).setup().get()

    /** From Home the project video plays at once; the seek bar and time labels follow it; the button pauses and plays. */
    @Test
    fun playsWithSeekBarAndPauses() {
        val share = share()
        val bar = share.findViewById<SeekBar>(R.id.seek_bar_progress)
        // A progress above zero shows that playback has started and the bar is following it.
        until { bar.progress > 0 }
        // The clip lasts 3 s, so the bar's max is 3000 (milliseconds) and the total label reads
        // "00:03".
        assertEquals(3000, bar.max)
        assertEquals("00:03", share.findViewById<TextView>(R.id.tv_total_duration).text.toString())

        val player = share.findViewById<PlayerView>(R.id.player_view).player!!
        val button = share.findViewById<View>(R.id.ib_video_controller)
        // A selected button means playing. Each click flips both playWhenReady and the selection.
        assertTrue(button.isSelected)
        button.performClick()
        assertFalse(player.playWhenReady)
        assertFalse(button.isSelected)
        button.performClick()
        assertTrue(player.playWhenReady)
        share.onBackPressed()
    }

    /** Save asks for write access, then copies the video into the media store; a failed copy says so. */
    @Test
    fun saveToGallery() {
        val share = share()
        val resolver = shadowOf(Screens.app.contentResolver)
        // Starting from 0, the first insert's URI ends in /1, the URI whose output is captured on
        // the next line.
        resolver.setNextDatabaseIdForInserts(0)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + "/1"), saved)

        share.findViewById<View>(R.id.tv_save).performClick()
        // Save asks for write storage alone before copying anything.
        Screens.grant(share, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The copy finishes after the click returns, so the test waits for a toast.
        until { Screens.latestToast() != null }
        assertEquals(share.getString(R.string.save_successful), Screens.latestToast())
        // The stream captured at .../1 must hold the exact bytes of the project file.
        assertArrayEquals(video.readBytes(), saved.toByteArray())
        // The media-store row puts the video under DCIM.
        assertEquals("DCIM", resolver.insertStatements.last().contentValues.getAsString(MediaStore.Video.Media.RELATIVE_PATH))

        // The copy fails when the project file is gone: the result is false and must not read as success.
        video.delete()
        // Write access was granted above, so no permission dialog is answered this time.
        share.findViewById<View>(R.id.tv_save).performClick()
        // The earlier success toast is still the latest, so the test waits for the failure text
        // itself.
        until { Screens.latestToast() == share.getString(R.string.save_video_failed) }
        share.onBackPressed()
    }

    /** Facebook and Instagram get the file through the app's FileProvider; "more" goes through the chooser. */
    @Test
    fun shareToApps() {
        val share = share()
        // Each button must address its app by package name and send the video itself.
        for ((id, target) in listOf(R.id.tv_face_book to "com.facebook.katana", R.id.tv_instagram to "com.instagram.android")) {
            share.findViewById<View>(id).performClick()
            val send = nextStarted()
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(target, send.`package`)
            val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The stream is a content URI from the app's own FileProvider, not a file path.
            assertEquals("com.brinelin.vidLight.fileprovider", stream.authority)
            // Reading the URI back through the resolver must give the project file's bytes.
            assertArrayEquals(video.readBytes(), share.contentResolver.openInputStream(stream)!!.readBytes())
        }
        share.findViewById<View>(R.id.tv_more).performClick()
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // "More" wraps the send intent in a chooser instead of naming an app.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        share.onBackPressed()
    }

    /** The rating dialog shows once: 4+ stars enable submit, which opens the store page. */
    @Test
    fun ratingDialogOnceThenMarket() {
        // False means the user has not been asked yet, so opening the screen shows the dialog.
        PreferenceStoreImpl.isAppScore = false
        val share = share()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The flag is set as soon as the dialog shows, and this is what keeps it from showing
        // again.
        assertTrue(PreferenceStoreImpl.isAppScore)
        // Five stars is above the threshold of four, so submit is enabled.
        dialog.findViewById<AndRatingBar>(R.id.rating_bar)!!.rating = 5f
        val submit = dialog.findViewById<TextView>(R.id.tv_submit)!!
        assertTrue(submit.isEnabled)
        submit.performClick()
        assertEquals(Uri.parse("market://details?id=" + share.packageName), nextStarted().data)
        assertFalse(dialog.isShowing)
        share.onBackPressed()

        val shown = ShadowDialog.getShownDialogs().size
        share().onBackPressed()
        // A second screen opened with the flag already set adds no shown dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    /** Home goes through the interstitial gate back to HomeActivity. */
    @Test
    fun homeThroughGate() {
        val share = share()
        // Screens.reset leaves no ad manager registered, and the gate still starts HomeActivity.
        share.findViewById<View>(R.id.iv_home).performClick()
        assertEquals(HomeActivity::class.java.name, nextStarted().component?.className)
        share.onBackPressed()
    }
}
