package com.brinelin.vidLight.screens

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.media.PreferenceStoreImpl
import app.media.isVip
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.StandInSales
import com.brinelin.vidLight.R
import com.brinelin.vidLight.screens.Screens.nextStarted
import com.brinelin.vidLight.screens.Screens.until
import com.brinelin.vidLight.ui.activity.GetVipActivity
import com.brinelin.vidLight.ui.view.PurchaseView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PaywallTest {

    @Before
    fun setUp() = Screens.reset()

    private fun paywall() = Robolectric.buildActivity(GetVipActivity::class.java,
        Intent(Screens.app, GetVipActivity::class.java).putExtra("from_where", "CrownClick")).setup().get()

    private fun GetVipActivity.row(id: Int) = findViewById<PurchaseView>(id)

    /** The three rows hold the config's items, the year row first; a chosen row is the one bought (unpaid). */
    @Test
    fun chosenRowIsBought() {
        StandInSales.sells("vidlight_monthly", "subs")
        val paywall = paywall()
        assertEquals("CrownClick", paywall.entranceName)
        val month = paywall.row(R.id.purchase_item_month)
        val year = paywall.row(R.id.purchase_item_year)
        assertEquals(listOf("vidlight_monthly", "vidlight_yearly", "vidlight_lifetime"),
            listOf(month, year, paywall.row(R.id.purchase_item_lifetime)).map { it.skuBean?.productId })
        assertTrue(year.isSelected)

        month.performClick()
        assertTrue(month.isSelected)
        assertFalse(year.isSelected)
        paywall.findViewById<View>(R.id.btn_continue).performClick()
        // Only the monthly item is on sale, so reaching the store's flow means the month row was bought.
        val flow = nextStarted()
        assertEquals(ProxyBillingActivity::class.java.name, flow.component?.className)
        Robolectric.buildActivity(ProxyBillingActivity::class.java, flow).setup()
        until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<View>(R.id.tv_try_again) != null }
        assertFalse(PreferenceStoreImpl.isVip)
    }

    /** A VIP user sees the VIP panel, its text laid out, instead of the rows. */
    @Test
    fun vipSeesVipPanel() {
        PreferenceStoreImpl.isVip = true
        val paywall = paywall()
        assertEquals(View.GONE, paywall.findViewById<View>(R.id.group_purchase).visibility)
        val panel = paywall.findViewById<ViewGroup>(R.id.cl_vip_container)
        assertEquals(View.VISIBLE, panel.visibility)
        val text = panel.getChildAt(0) as TextView
        assertTrue(text.width > 0 && text.height > 0)
    }

    /** Leaving other than by back or cancel (continue, rotation, the system) still releases the intro's player. */
    @Test
    fun destroyReleasesThePlayer() {
        val paywall = Robolectric.buildActivity(GetVipActivity::class.java, Intent(Screens.app, GetVipActivity::class.java)).setup()
        val player = paywall.get().findViewById<PlayerView>(R.id.player_view).player!!
        paywall.pause().stop().destroy()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        // Back releases it at once; the destroy after it must not fail.
        Robolectric.buildActivity(GetVipActivity::class.java).setup().apply { get().onBackPressed() }.pause().stop().destroy()
    }

    /** Restore finds the owned lifetime item and turns the screen to the VIP panel. */
    @Test
    fun restoreOwnedLifetime() {
        StandInSales.owns("vidlight_lifetime", "inapp")
        val paywall = paywall()
        paywall.findViewById<View>(R.id.tv_restore).performClick()
        until { PreferenceStoreImpl.isVip }
        assertEquals(View.VISIBLE, paywall.findViewById<View>(R.id.cl_vip_container).visibility)
    }
}
