/*
 * Two Robolectric tests follow analytics out of the app. In the first, Home's impression event is
 * found in the Facebook SDK's debug log. In the second, a purchase report is caught by a local
 * HTTP server that IapTracker's client posts to. Teardown turns Facebook debug logging off, drops
 * its logging behaviours and empties the preference store, as those settings are static and would
 * carry into later tests.
 */
package app.analytics

import app.billing.iap.PurchaseResult
import app.media.PreferenceStoreImpl
import app.media.isFirstLaunch
import com.brinelin.vidLight.common.config.AppConfigManager
import com.brinelin.vidLight.ui.activity.HomeActivity
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.sun.net.httpserver.HttpServer
import com.torvinor.xilib.XiApi
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsLoggerTest {

    @After
    fun quiet() {
        FacebookSdk.setIsDebugEnabled(false)
        FacebookSdk.clearLoggingBehaviors()
        PreferenceStoreImpl.prefs!!.edit().clear().commit()
    }

    /** Home's impression event goes through AnalyticsLogger to the loggers FxApplication put in place. */
    @Test
    fun homeImpressionReachesTheLoggers() {
        // Checked first, so a missing logger fails here rather than at the log search.
        assertNotNull(AnalyticsLogger.firebaseAnalytics)
        assertNotNull(AnalyticsLogger.facebookLogger)
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        PreferenceStoreImpl.isFirstLaunch = false
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Facebook's logger, in debug, tells of each event it takes; Firebase's shows nothing under Robolectric.
        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").any { it.msg.contains("\"_eventName\":\"HomeInterImpression\"") })
    }

    /** A purchase report (code 0) is posted by the xilib client to the base URL it was given. */
    @Test
    fun purchaseReportIsPostedToTheXiBaseUrl() {
        val received = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port on the loopback address; the second 0 leaves the
        // backlog at the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            received += exchange.requestURI.path + " " + exchange.requestBody.readBytes().decodeToString()
            // A length of -1 sends status 200 with no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            IapTracker.xiApi = XiApi(RuntimeEnvironment.getApplication(), "gaid", null, 0L, "http://localhost:${server.address.port}/")
            val yearly = AppConfigManager.appConfigBean!!.iap_config!!.yearlyItem!!
            IapTracker.reportPurchase(PurchaseResult(true, null, 0), yearly)
            // Waits up to 10 s for the server thread to record the post.
            val post = received.poll(10, TimeUnit.SECONDS)
            assertTrue(post, post.startsWith("/iap ") && post.contains("\"product_id\":\"vidlight_yearly\""))
        } finally {
            // Reset in finally, so a failed check still leaves no client aimed at the stopped
            // server.
            IapTracker.xiApi = null
            server.stop(0)
        }
    }
}
