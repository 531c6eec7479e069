/*
 * Completes a deferred purchase report once the advertising id arrives. It builds the XiApi client
 * from the app context, the AppsFlyer id and the stored launch time, and stores it in
 * IapTracker.xiApi so later reports post directly. It then posts the purchase held in its fields.
 */
package app.analytics

import android.app.Application
import app.media.PreferenceStoreImpl
import app.media.launchTime
import com.appsflyer.AppsFlyerLib
import com.brinelin.vidLight.common.FxApplication
import com.torvinor.xilib.XiApi
import io.reactivex.functions.Consumer

class XiInitializer(
    val type: String,
    val price: Float,
    val productId: String,
    val receipt: String,
    val currency: String
) : Consumer<String> {

    /**
     * This runs with the fetched advertising id.
     */
    override fun accept(advertisingId: String) {
        val appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(FxApplication.getAppContext())
        val application = FxApplication.getAppContext() as Application
        val launchTime = PreferenceStoreImpl.launchTime
        // A failed client creation is ignored; the purchase is then not reported.
        try {
            val xiApi = XiApi(
                application,
                advertisingId,
                appsFlyerId,
                launchTime,
                "https://etl.analytics.example/"
            )
            IapTracker.xiApi = xiApi
        } catch (e: Exception) {
        }
        // If creating the client threw but an earlier client was already stored, that earlier
        // client posts this purchase.
        IapTracker.xiApi?.postIap(type, price, productId, receipt, currency)
    }
}
