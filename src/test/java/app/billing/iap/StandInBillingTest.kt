package app.billing.iap

import android.os.Looper
import android.view.View
import app.media.PreferenceStoreImpl
import app.media.isVip
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.StandInSales
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.SettingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Purchases and restore from Settings through BillingManager and the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner::class)
class StandInBillingTest {

    @Before
    @After
    fun unpaid() {
        PreferenceStoreImpl.prefs!!.edit().clear().commit()
        StandInSales.reset()
    }

    /** Upgrade -> purchaseItem -> ProxyBillingActivity ends without a purchase -> onPurchaseResult(false): no VIP, the retry dialog. */
    @Test
    fun upgradeThroughTheStandInLeavesTheUserUnpaid() {
        StandInSales.sells("vidlight_yearly", "subs")
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<View>(R.id.btn_upgrade).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val flow = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ProxyBillingActivity::class.java.name, flow.component!!.className)

        Robolectric.buildActivity(ProxyBillingActivity::class.java, flow).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(PreferenceStoreImpl.isVip)
        assertEquals(View.VISIBLE, setting.findViewById<View>(R.id.group_purchase).visibility)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_try_again))
    }

    @Test
    fun restoreWithNothingOwnedReportsFailure() {
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<View>(R.id.tv_restore).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setting.getString(R.string.toast_restore_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(PreferenceStoreImpl.isVip)
    }
}
