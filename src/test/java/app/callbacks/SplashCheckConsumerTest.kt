/*
 * One Robolectric test of how the splash's purchase check sets VIP. First, a failed query result
 * is handed straight to SplashCheckConsumer. Then a new splash is created while StandInSales owns
 * a SKU. The method marked both @Before and @After empties the preferences and resets StandInSales
 * on both sides of the test.
 */
package app.callbacks

import android.os.Looper
import app.billing.iap.EventResult
import app.media.PreferenceStoreImpl
import app.media.isVip
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInSales
import com.brinelin.vidLight.ui.activity.SplashActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashCheckConsumerTest {

    @Before
    @After
    fun unpaid() {
        PreferenceStoreImpl.prefs!!.edit().clear().commit()
        StandInSales.reset()
    }

    /** The splash's purchase check decides VIP either way: a failed query clears it, an owned SKU sets it. */
    @Test
    fun failedQueryClearsVipAndOwnedSkuSetsIt() {
        // VIP is set first so that the failed result visibly clears it.
        PreferenceStoreImpl.isVip = true
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        // What BillingManager.queryPurchases emits when the store can't be reached.
        SplashCheckConsumer<EventResult<Boolean, Purchase.PurchasesResult>>(splash)
            .accept(EventResult(false, Purchase.PurchasesResult(null, null), -1))
        assertFalse(PreferenceStoreImpl.isVip)

        StandInSales.owns("vidlight_lifetime", "inapp")
        Robolectric.buildActivity(SplashActivity::class.java).create()
        // Idling runs what the created splash posted to the main looper before VIP is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PreferenceStoreImpl.isVip)
    }
}
