package app.media

import android.os.Looper
import android.view.View
import com.android.billingclient.api.StandInSales
import com.brinelin.vidLight.EditorHost
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.GetVipActivity
import com.brinelin.vidLight.ui.activity.HomeActivity
import com.brinelin.vidLight.ui.activity.SettingActivity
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
        val editor = EditorHost.start(home)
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
}
