/*
 * Queries owned in-app purchases on the owner's client and, where supported, subscriptions, then
 * merges them into one PurchasesResult. It starts an acknowledgement for each unacknowledged
 * purchase, then emits that result once and completes. The acknowledgements are not awaited, and
 * their answers go to a listener that ignores them.
 */
package app.billing.iap

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

// 查询内购与订阅记录，并确认未确认的购买
class PurchaseQuerySource(
    private val owner: BillingManager
) : ObservableOnSubscribe<EventResult<Boolean, Purchase.PurchasesResult>> {

    /**
     * The emitted EventResult always reports success; the in-app query's own response code stays
     * inside the PurchasesResult.
     */
    override fun subscribe(emitter: ObservableEmitter<EventResult<Boolean, Purchase.PurchasesResult>>) {
        // 查询内购处理
        val inAppResult: Purchase.PurchasesResult = owner.billingClient!!.queryPurchases("inapp")
        // Subscriptions are queried only on a connected client that supports them.
        val responseCode = owner.billingClient!!.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (responseCode.responseCode == 0) {
            val subResult = owner.billingClient!!.queryPurchases("subs")
            if (subResult.responseCode == 0) {
                // Subscription purchases are appended in place to the in-app list, so the emitted
                // result holds both kinds; a failed subscription query adds nothing.
                inAppResult.purchasesList.addAll(subResult.purchasesList)
            }
        }
        inAppResult.purchasesList.forEach {
            val purchaseToken = it.purchaseToken
            val developerPayload = it.developerPayload
            val params = AcknowledgePurchaseParams.newBuilder()
                .setDeveloperPayload(developerPayload)
                .setPurchaseToken(purchaseToken)
                .build()
            // Purchases already acknowledged are skipped, and the emission below does not wait for
            // these requests to finish.
            if (!it.isAcknowledged) {
                owner.billingClient?.apply {
                    acknowledgePurchase(params, NoOpAcknowledgeListener)
                }
            }
        }
        emitter.onNext(EventResult(true, inAppResult))
        emitter.onComplete()

    }

    /**
     * One shared object serves every query because it keeps no state, and acknowledgement outcomes
     * from this path are dropped.
     */
    object NoOpAcknowledgeListener : AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(result: BillingResult?) {
            // no-op
        }
    }
}
