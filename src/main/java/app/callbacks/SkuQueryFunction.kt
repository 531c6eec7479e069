package app.callbacks

import app.billing.iap.EventResult
import com.android.billingclient.api.SkuDetails
import com.brinelin.vidLight.ui.activity.SplashActivity
import io.reactivex.Observable
import io.reactivex.functions.Function

class SkuQueryFunction(private val activity: SplashActivity) :
    Function<EventResult<*, *>, Observable<EventResult<Boolean, ArrayList<SkuDetails>>>> {
    override fun apply(t: EventResult<*, *>): Observable<EventResult<Boolean, ArrayList<SkuDetails>>> {
        val inAppRequest = activity.iapClient?.querySkuDetails("inapp", activity.skuList)
        val subsRequest = activity.iapClient?.querySkuDetails("subs", activity.productIds)
        // With no iapClient nothing is queried and the stream just completes. Otherwise the inapp
        // and subs query results arrive merged into one stream.
        if (inAppRequest != null && subsRequest != null) {
            return inAppRequest.mergeWith(subsRequest)
        }
        return Observable.empty()
    }
}
