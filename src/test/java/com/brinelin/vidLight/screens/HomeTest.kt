/*
 * Drives HomeActivity under Robolectric and checks that its clicks start the right screens with
 * the right extras, and that the project list follows the projects folder on disk. Each test
 * starts from Screens.reset and builds the activity through home(). It then calls until to run the
 * main looper until the screen has settled, and nextStarted to take each started intent in the
 * order the clicks produced them. Projects are real clips copied into the projects folder by
 * Screens.projectVideo, so a test can also check that a delete removes the file itself.
 */
package com.brinelin.vidLight.screens

import android.Manifest
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.media.PreferenceStoreImpl
import app.media.isVip
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.FeatureVideoModel
import com.brinelin.vidLight.screens.Screens.nextStarted
import com.brinelin.vidLight.screens.Screens.until
import com.brinelin.vidLight.ui.activity.GetVipActivity
import com.brinelin.vidLight.ui.activity.HomeActivity
import com.brinelin.vidLight.ui.activity.InspirationActivity
import com.brinelin.vidLight.ui.activity.SelectVideoActivity
import com.brinelin.vidLight.ui.activity.SettingActivity
import com.brinelin.vidLight.ui.activity.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Runs before every test, so the VIP flag, rating flag, ad manager and store state set by one
     * test never reach the next.
     */
    @Before
    fun setUp() = Screens.reset()

    /**
     * setup() takes the activity through create, start and resume, so views exist before any
     * click. The controller is returned so a test can drive pause, resume or a new intent later.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup()

    /** A project video is listed after the "+" cell, opens in Share, and "more" then delete removes it. */
    @Test
    fun projectsOpenInShareAndDelete() {
        // Copied before the activity is built, so the first load of the projects folder already
        // finds it.
        val video = Screens.projectVideo("1000.mp4")
        val list = home().get().findViewById<RecyclerView>(R.id.rv_myproject)
        // Child 0 is the "+" cell, so two children means the one project has loaded. The list is
        // not filled when setup returns, so the test waits instead of asserting at once.
        until { list.childCount == 2 }

        // Clicks child 1, the project, not the "+" cell.
        list.getChildAt(1).performClick()
        // nextStarted waits for the intent and removes it, so a later call sees only newer starts.
        val share = nextStarted()
        assertEquals(ShareActivity::class.java.name, share.component?.className)
        assertTrue(share.getBooleanExtra("is_from_home", false))
        assertEquals(video.absolutePath, share.getStringExtra("preject_path"))

        val cell = list.getChildAt(1)
        cell.findViewById<View>(R.id.iv_more).performClick()
        // "More" turns on both the blur and the delete overlay on the same cell.
        assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.iv_blur).visibility)
        assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.cl_delete).visibility)
        cell.findViewById<View>(R.id.cl_delete).performClick()
        // After the delete, only the "+" cell is left.
        until { list.childCount == 1 }
        // Checks that the file is removed from disk, not only from the list.
        assertFalse(video.exists())
    }

    /** An inspiration card opens Inspiration with the config's videos and the tapped index. */
    @Test
    fun inspirationCardOpensInspiration() {
        val cards = home().get().findViewById<RecyclerView>(R.id.rv_inspirations)
        // Waits for more than one card so that index 1 exists to tap.
        until { cards.childCount > 1 }
        cards.getChildAt(1).performClick()
        val intent = nextStarted()
        assertEquals(InspirationActivity::class.java.name, intent.component?.className)
        // The index sent is the tapped adapter position, here 1.
        assertEquals(1, intent.getIntExtra("feature_video_index", -1))
        @Suppress("UNCHECKED_CAST")
        val videos = intent.getSerializableExtra("feature_video_list") as List<FeatureVideoModel>
        // The whole config list is sent in config order, not only the tapped item. Index 1
        // therefore names "Rain".
        assertEquals(listOf("Hearts", "Rain", "Sparkle", "Snow"), videos.map { it.name })
    }

    /** "Add new project" asks for storage first; once granted the picker opens. */
    @Test
    fun addNewProjectAsksStorageThenOpensPicker() {
        val home = home().get()
        home.findViewById<View>(R.id.tv_add_new_project).performClick()
        // grant checks that the click started the permission dialog for read storage alone, then
        // answers it. The picker starts only after that, so the next nextStarted gets the picker
        // and not the dialog.
        Screens.grant(home, Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(SelectVideoActivity::class.java.name, nextStarted().component?.className)
    }

    /** Settings and the crown open their screens; the crown is hidden once the user is VIP. */
    @Test
    fun settingsAndCrown() {
        val controller = home()
        val home = controller.get()
        home.findViewById<View>(R.id.iv_setting).performClick()
        assertEquals(SettingActivity::class.java.name, nextStarted().component?.className)

        val crown = home.findViewById<View>(R.id.iv_vip)
        crown.performClick()
        val paywall = nextStarted()
        assertEquals(GetVipActivity::class.java.name, paywall.component?.className)
        // "CrownClick" tells the paywall which entrance opened it.
        assertEquals("CrownClick", paywall.getStringExtra("from_where"))

        PreferenceStoreImpl.isVip = true
        // The flag is changed while the screen is already showing, so a pause and resume is run
        // before the crown is expected to be hidden.
        controller.pause().resume()
        assertEquals(View.GONE, crown.visibility)
    }

    /** Coming back with a new intent lists projects made meanwhile. */
    @Test
    fun newIntentReloadsProjects() {
        val controller = home()
        val list = controller.get().findViewById<RecyclerView>(R.id.rv_myproject)
        // Waits until the view model has published its paths, even an empty list. Only then does
        // one child mean "+" alone with no projects.
        until { controller.get().mViewModel.localVideoPaths.value != null }
        assertEquals(1, list.childCount)
        Screens.projectVideo("2000.mp4")
        // The intent goes to the running activity. The list must grow to two without the activity
        // being rebuilt.
        controller.newIntent(Intent(Screens.app, HomeActivity::class.java))
        until { list.childCount == 2 }
    }
}
