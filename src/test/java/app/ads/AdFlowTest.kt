/*
 * Robolectric tests drive the ad code through real screens started from HomeActivity. Before each
 * test, several steps run in order: the preference store is emptied, first launch is turned off,
 * Home is built and set up, the AdsRegistry preferences are emptied after that setup, and the main
 * looper is idled. After each test, Home is taken down and the store is emptied again. The gate
 * test tracks when an interstitial last showed through the last_show_time preference. The
 * watermark test checks editor state after dialog clicks, and the readiness test builds its own
 * BaseAdManager.
 */
package app.ads

import android.content.Intent
import android.os.Looper
import android.view.View
import app.ads.applovin.BaseAdManager
import app.media.PreferenceStoreImpl
import app.media.isFirstLaunch
import app.media.isVip
import com.brinelin.vidLight.EditorHost
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.HomeActivity
import com.brinelin.vidLight.ui.activity.ShareActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The ads HomeActivity sets up (AdsRegistry over AppLovinAdManager and the AppLovin stand-in), as the screens use them. */
@RunWith(RobolectricTestRunner::class)
class AdFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var home: ActivityController<HomeActivity>

    @Before
    fun homeSetsUpTheAds() {
        PreferenceStoreImpl.prefs!!.edit().clear().commit()
        PreferenceStoreImpl.isFirstLaunch = false
        home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Emptied only after setup, so last_show_time reads its 0 default whatever Home wrote
        // while starting.
        AdsRegistry.prefs!!.edit().clear().commit()
        looper.idle()
    }

    @After
    fun closeHome() {
        home.pause().stop().destroy()
        PreferenceStoreImpl.prefs!!.edit().clear().commit()
    }

    /** Share's home button passes the gate at once for a VIP, after the interstitial otherwise, and at once again within limitTime. */
    @Test
    fun shareHomeButtonWaitsForTheInterstitialUnlessVip() {
        val project = File(app.cacheDir, "project.mp4")
        File("src/main/res/raw/tutorial_pro.mp4").copyTo(project, true)
        ShareActivity.start(home.get(), true, project.path)
        // nextStartedActivity hands over, and removes, the intent that ShareActivity.start
        // recorded, so Share is built with the flag and path given above.
        val share = Robolectric.buildActivity(ShareActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val homeButton = share.findViewById<View>(R.id.iv_home)
        fun lastShown() = AdsRegistry.prefs!!.getLong("last_show_time", 0L)

        PreferenceStoreImpl.isVip = true
        homeButton.performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        // A VIP click shows no ad, so last_show_time stays at 0.
        assertEquals(0L, lastShown())

        PreferenceStoreImpl.isVip = false
        // Advances the paused main looper's clock by 600 ms; only after that must the interstitial
        // report ready.
        looper.idleFor(Duration.ofMillis(600))
        assertTrue(AdsRegistry.adManager!!.isAdReady(AdType.INTERSTITIAL))
        homeButton.performClick()
        // Nothing is started on the click itself; the start waits until the ad has run.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(HomeActivity::class.java.name, awaitStartedActivity()?.component?.className)
        val shownAt = lastShown()
        assertTrue(shownAt > 0)

        looper.idleFor(Duration.ofMillis(600))
        homeButton.performClick()
        assertEquals(HomeActivity::class.java.name, awaitStartedActivity()?.component?.className)
        // The unchanged timestamp shows no second interstitial was shown within the window.
        assertEquals(shownAt, lastShown())
    }

    /** The editor's watermark dialog -> "watch an ad" -> the stand-in rewards -> WatermarkAdListener turns the watermark off. */
    @Test
    fun rewardedAdFromTheWatermarkDialogTurnsTheWatermarkOff() {
        val editor = EditorHost.start(home.get())
        assertTrue(editor.adsEnabled)

        editor.findViewById<View>(R.id.iv_watermark).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cl_ad).performClick()
        looper.idle()
        assertFalse(editor.adsEnabled)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.group_watermark).visibility)
    }

    /** Of two interstitial placements only the first has loaded: an interstitial is ready, as showAd would find it. */
    @Test
    fun aLoadedPlacementIsReadyBesideAnUnloadedOneOfItsType() {
        val loaded = InterstitialAdapter("first", home.get())
        // Only the first adapter gets loaded; readiness is asked per type, so one ready placement
        // among its type is enough.
        val manager = object : BaseAdManager() { init { adapters = listOf(loaded, InterstitialAdapter("second", home.get())) } }
        loaded.loadAd()
        looper.idle()
        assertTrue(manager.isAdReady(AdType.INTERSTITIAL))
    }

    /** The gate's completion comes from the io thread through the main looper. */
    private fun awaitStartedActivity(): Intent? {
        // Each round idles the paused main looper, then sleeps 10 ms of real time so the io thread
        // can post; 500 rounds give about 5 s before null is returned.
        repeat(500) {
            looper.idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
        return null
    }
}
