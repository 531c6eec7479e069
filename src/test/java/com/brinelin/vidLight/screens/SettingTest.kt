/*
 * Drives SettingActivity: its web links, the share and feedback intents, the rating dialog, the
 * upgrade purchase and restore. Each test declares what the store sells or owns through
 * StandInSales before it clicks, and Screens.reset clears that state before every test. dialogWith
 * finds a dialog by a view it contains. A billing flow is finished by building
 * ProxyBillingActivity from the intent that the click started.
 */
package com.brinelin.vidLight.screens

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.media.PreferenceStoreImpl
import app.media.isVip
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.StandInSales
import com.brinelin.vidLight.R
import com.brinelin.vidLight.screens.Screens.nextStarted
import com.brinelin.vidLight.screens.Screens.until
import com.brinelin.vidLight.ui.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import per.wsj.library.AndRatingBar

@RunWith(RobolectricTestRunner::class)
class SettingTest {

    @Before
    fun setUp() = Screens.reset()

    /**
     * Builds the activity through resume and keeps only the activity, because no test here needs
     * the controller.
     */
    private fun settings() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    private fun dialogWith(id: Int): AlertDialog {
        // The latest dialog may not exist yet, or may still lack its content, when the click
        // returns. Looking for the given id also tells this dialog apart from any other.
        until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<View>(id) != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Policy and terms open the web, share sends the app's tip through a chooser, feedback a mail. */
    @Test
    fun linksShareAndFeedbackMail() {
        val settings = settings()
        // Both policy and terms must open an https page.
        for (link in listOf(R.id.tv_policy, R.id.tv_terms)) {
            settings.findViewById<View>(link).performClick()
            val view = nextStarted()
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("https", view.data?.scheme)
        }
        settings.findViewById<View>(R.id.cl_item_share).performClick()
        // Share goes through a chooser, so the real send intent sits in the chooser's
        // EXTRA_INTENT.
        val share = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(settings.getString(R.string.share_tips), share.getStringExtra(Intent.EXTRA_TEXT))

        settings.findViewById<View>(R.id.cl_item_suggest).performClick()
        // Feedback is wrapped the same way, and the inner intent is a mailto SENDTO.
        val mail = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data?.scheme)
    }

    /** Submit is enabled from 4 stars on and opens the store page. */
    @Test
    fun rateDialogSubmitOpensMarket() {
        val settings = settings()
        settings.findViewById<View>(R.id.cl_item_Rate_us).performClick()
        val dialog = dialogWith(R.id.rating_bar)
        val stars = dialog.findViewById<AndRatingBar>(R.id.rating_bar)!!
        val submit = dialog.findViewById<TextView>(R.id.tv_submit)!!
        stars.rating = 3f
        // Three stars keep submit disabled, and four enable it, so four is the threshold.
        assertFalse(submit.isEnabled)
        stars.rating = 4f
        assertTrue(submit.isEnabled)
        submit.performClick()
        // The store URI is built from the app's package name.
        assertEquals(Uri.parse("market://details?id=" + settings.packageName), nextStarted().data)
        assertFalse(dialog.isShowing)
    }

    /** Upgrade takes the yearly item to the store; the purchase ends unpaid and the retry dialog shows. */
    @Test
    fun upgradeBuysYearlyAndStaysUnpaid() {
        // Only the yearly item is on sale, so reaching the billing flow means the yearly item was
        // chosen.
        StandInSales.sells("vidlight_yearly", "subs")
        val settings = settings()
        settings.findViewById<View>(R.id.btn_upgrade).performClick()
        val flow = nextStarted()
        assertEquals(ProxyBillingActivity::class.java.name, flow.component?.className)
        // Building the billing activity runs the store flow, which ends unpaid and shows the retry
        // dialog.
        Robolectric.buildActivity(ProxyBillingActivity::class.java, flow).setup()
        dialogWith(R.id.tv_try_again)
        assertFalse(PreferenceStoreImpl.isVip)
        // An unpaid purchase leaves the purchase group visible.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.group_purchase).visibility)
    }

    /** Restore with nothing owned says so; with the yearly subscription owned the user becomes VIP. */
    @Test
    fun restore() {
        val settings = settings()
        settings.findViewById<View>(R.id.tv_restore).performClick()
        // With nothing owned, restore reports failure in a toast, and the test waits for that
        // exact text.
        until { Screens.latestToast() == settings.getString(R.string.toast_restore_failed) }
        assertFalse(PreferenceStoreImpl.isVip)

        StandInSales.owns("vidlight_yearly", "subs")
        settings.findViewById<View>(R.id.tv_restore).performClick()
        // The yearly subscription is now owned, so the second restore turns on VIP and hides the
        // purchase group.
        until { PreferenceStoreImpl.isVip }
        assertEquals(View.GONE, settings.findViewById<View>(R.id.group_purchase).visibility)
    }
}
