package app.media

import android.app.Activity
import android.os.Looper
import android.view.View
import com.android.billingclient.api.StandInSales
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.GetVipActivity
import com.brinelin.vidLight.ui.activity.HomeActivity
import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.activity.SettingActivity
import java.io.File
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** One preference store: a value written on one screen is what every other screen reads. */
@RunWith(RobolectricTestRunner::class)
class VipPreferenceFlowTest {

    @Before
    @After
    fun freshInstall() {
        PreferenceStoreImpl.prefs!!.edit().clear().commit()
        StandInSales.reset()
    }

    /** VIP set by Settings' purchase result is read by Home's crown, the interstitial gate and the editor's watermark. */
    @Test
    fun vipBoughtInSettingsReachesTheGateAndTheWatermark() {
        PreferenceStoreImpl.isFirstLaunch = false
        StandInSales.owns("vidlight_yearly", "subs")
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<View>(R.id.btn_upgrade).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PreferenceStoreImpl.isVip)

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(View.GONE, home.findViewById<View>(R.id.iv_vip).visibility)
        home.buildCompletable().test().assertComplete()

        // adsEnabled is what ExportClickListener hands RenderSetupTask as showWatermark.
        val editor = startEditor(home)
        assertFalse(editor.adsEnabled)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.group_watermark).visibility)
    }

    /** Home opens the paywall ("FirstLogin") on the first launch; the paywall clears isFirstLaunch for the next start. */
    @Test
    fun firstLaunchOpensThePaywallOnce() {
        val app = RuntimeEnvironment.getApplication()
        val first = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val paywall = shadowOf(app).nextStartedActivity
        assertEquals(GetVipActivity::class.java.name, paywall.component!!.className)
        assertEquals("FirstLogin", paywall.getStringExtra("from_where"))
        Robolectric.buildActivity(GetVipActivity::class.java, paywall).setup()
        first.pause().stop().destroy()

        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private fun startEditor(from: Activity): MainActivity {
        val video = File(from.cacheDir, "clip.mp4")
        File("src/main/res/raw/tutorial_pro.mp4").copyTo(video, true)
        mapOf(18 to "360", 19 to "640", 20 to "1000000", 9 to "3000")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(video.path, key, value) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        MainActivity.start(from, video.path)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }
}
