/*
 * Wraps a Play BillingClient in RxJava observables for connecting, querying product details,
 * querying owned purchases and running a purchase. A launch records pendingSku, connects through
 * startServiceConnection, fetches the product's details with querySkuDetails, stores a fresh
 * ReplaySubject in purchaseResultSubject and starts the store flow. The store's answer arrives in
 * onPurchasesUpdated, which checks the signature against publicKey, acknowledges the purchase if
 * needed and reports into that subject. pendingSku and purchaseResultSubject are shared by the
 * launch path, the update callback and AcknowledgeListener, and isConnected lets later calls skip
 * connection setup once a setup has succeeded.
 */
package app.billing.iap

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.subjects.ReplaySubject
import java.io.IOException
import java.util.ArrayList

/**
 * 内购管理器，只管理内购，不进行其他处理
 */
class BillingManager(
    private val activity: Activity,
    private val publicKey: String
) : PurchasesUpdatedListener {

    // 购买结果订阅
    private var purchaseResultSubject: ReplaySubject<PurchaseResult>? = null
    /**
     * Besides filtering purchase updates in onPurchasesUpdated(), this blocks a second launch of
     * the same product. Every terminal outcome clears it, so a later launch of that product is
     * allowed again.
     */
    private var pendingSku: ISkuDetails? = null // 正在处理的商品
    /**
     * Only a successful setup sets this, and a disconnect clears it. While it is true,
     * startServiceConnection skips setup and reports success without asking the client.
     */
    private var isConnected = false // 连接状态标记
    /**
     * Public so PurchaseQuerySource can query and acknowledge on the same client; the code shown
     * assigns it only in init.
     */
    var billingClient: BillingClient? = null

    /**
     * The client is created once with this instance as its purchase listener, so updates from
     * every launch arrive in onPurchasesUpdated().
     */
    init {
        // 初始化 BillingClient
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()
    }

    /**
     * Receives the outcome of every flow launched on billingClient. Code 0 verifies and
     * acknowledges matching purchases, code 7 reports success, and any other code or a null result
     * reports failure. Once the subject completes, RxJava drops any later emission into it, so a
     * launchBillingFlow subscriber sees at most one result.
     */
    override fun onPurchasesUpdated(result: BillingResult?, purchases: List<Purchase>?) {
        when {
            result != null && result.responseCode == 0 -> {
                // Only purchases for the product being launched are handled. When pendingSku is
                // null, String?.equals matches only a purchase whose sku is also null. With no
                // match, this branch emits nothing and leaves the subject open.
                purchases?.filter {
                    pendingSku?.productId.equals(it.sku)
                }?.forEach { purchase ->
                    val verified = try {
                        // Verification runs locally against publicKey, and an IOException counts
                        // as a failed check, so it ends in the failure branch with code 100.
                        PurchaseSecurity.verifyPurchaseSelf(
                            publicKey,
                            purchase.originalJson,
                            purchase.signature
                        )
                    } catch (e: IOException) {
                        false
                    }
                    if (verified) {
                        val purchaseToken = purchase.purchaseToken
                        val developerPayload = purchase.developerPayload
                        // The purchase's own token and payload go back to the store, and the token
                        // identifies which purchase is being acknowledged.
                        val params = AcknowledgePurchaseParams.newBuilder()
                            .setDeveloperPayload(developerPayload)
                            .setPurchaseToken(purchaseToken)
                            .build()

                        // A missing "acknowledged" field counts as acknowledged, so such a purchase
                        // is reported at once. An unacknowledged one is reported later by
                        // AcknowledgeListener, which also completes the subject and clears
                        // pendingSku.
                        if (!purchase.isAcknowledged) {
                            billingClient?.apply {
                                // The listener holds this manager rather than the subject, so it
                                // reports into whatever subject and pendingSku are current when
                                // the store answers.
                                acknowledgePurchase(params, AcknowledgeListener(purchase, this@BillingManager))
                            }
                        } else {
                            // No Purchase is attached on this path; only AcknowledgeListener puts
                            // the purchase object into PurchaseResult.
                            purchaseResultSubject?.onNext(PurchaseResult(true, null, result.responseCode))
                            purchaseResultSubject?.onComplete()
                            this.pendingSku = null
                        }
                    } else {
                        // 验签失败时，仅当存在未处理的订阅时才回调
                        if (pendingSku != null) {
                            // Code 100 is set here, not returned by the store, and lets a
                            // subscriber tell a failed signature check apart from store errors.
                            purchaseResultSubject?.onNext(
                                PurchaseResult(
                                    false,
                                    null,
                                    100
                                )
                            )
                        }
                        purchaseResultSubject?.onComplete()
                        this.pendingSku = null
                    }
                }
            }
            // Code 7 counts as success with no Purchase attached, and the flow ends without
            // verifying or acknowledging anything.
            result != null && result.responseCode == 7 -> {
                // 已拥有该商品，仅当存在未处理的订阅时才回调
                if (pendingSku != null) {
                    purchaseResultSubject?.onNext(PurchaseResult(true, null, 7))
                }
                purchaseResultSubject?.onComplete()
                this.pendingSku = null
            }
            else -> {
                // 其他错误，仅当存在未处理的订阅时才回调
                if (result != null && pendingSku != null) {
                    // A null result also reaches this branch and emits nothing, since it has no
                    // code to report.
                    purchaseResultSubject?.onNext(PurchaseResult(false, null, result.responseCode))
                }
                // As in the other branches, completion and clearing happen even when nothing was
                // emitted, for example when pendingSku was already null, so a subscriber can see
                // completion without any result.
                purchaseResultSubject?.onComplete()
                this.pendingSku = null
            }
        }
    }

    /**
     * 发起购买流程
     */
    fun launchBillingFlow(
        skuId: ISkuDetails,
        oldSku: String,
        skuType: String,  // 商品类型（订阅/内购）
        fromWhere: String // 购买来源
    ): Observable<PurchaseResult> {
        // A second launch of the product already in progress returns code 6 at once and leaves the
        // running flow's pendingSku and subject untouched. A launch of a different product is not
        // blocked and replaces pendingSku.
        if (pendingSku?.productId?.equals(skuId.productId) == true) {
            return Single.just(PurchaseResult(false, null, 6)).toObservable()
        }
        // Set before connecting, so a failed setup in startServiceConnection can clear it and the
        // filter in onPurchasesUpdated knows which product to accept.
        pendingSku = skuId // 记录当前处理的订阅
        // Connection, detail query and launch run in order. A failure at any stage becomes a
        // single PurchaseResult carrying that stage's code, not an error signal.
        return startServiceConnection().flatMap({
            if (it.result) {
                val ids = mutableListOf<String>()
                // The id is read from pendingSku at this point, not from skuId, and becomes an
                // empty string if pendingSku was cleared while connecting.
                ids.add(pendingSku?.productId ?: "")
                querySkuDetails(skuType, ids)
            } else {
                Single.just(
                    EventResult(
                        false, ArrayList<SkuDetails>(), it.code
                    )
                ).toObservable()
            }
        }, false, Int.MAX_VALUE).flatMap({
            if (it.result) {
                // Each launch gets a fresh subject. onPurchasesUpdated() reports into whichever
                // subject was stored last.
                val subject = ReplaySubject.create<PurchaseResult>(16)
                // Only one id was queried, so the first entry is the product to buy.
                val skuDetail = it.data[0]
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetail)
                    .setOldSku(oldSku)
                    .setReplaceSkusProrationMode(1)
                    .build()
                // Stored before the flow starts, so onPurchasesUpdated already finds this subject
                // however soon the store answers.
                purchaseResultSubject = subject
                // 启动购买界面，结果通过 purchaseResultSubject 回调
                // A launch that fails is reported by the client to onPurchasesUpdated, like the
                // outcome of the flow itself.
                billingClient?.launchBillingFlow(activity, billingFlowParams)
                // Returning the subject ties the caller's observable to onPurchasesUpdated or
                // AcknowledgeListener, and because it is a ReplaySubject, a subscriber that
                // arrives late still gets a result that was already emitted.
                subject
            } else {
                // Clearing here lets the same product be launched again after a failed connection
                // or detail query.
                pendingSku = null
                Single.just(PurchaseResult(false, null, it.code)).toObservable()
            }
        }, false, Int.MAX_VALUE)
    }

    /**
     * 查询当前购买记录
     */
    fun queryPurchases(): Observable<EventResult<Boolean, Purchase.PurchasesResult>> {
        // On connection failure it emits a PurchasesResult with null fields and the failure code,
        // and also clears pendingSku.
        return startServiceConnection().flatMap({
            if (it.result) {
                Observable.create(PurchaseQuerySource(this@BillingManager))
            } else {
                pendingSku = null
                Single.just(
                    EventResult(
                        false, Purchase.PurchasesResult(null, null), it.code
                    )
                ).toObservable()
            }
        }, false, Int.MAX_VALUE)
    }

    /**
     * 查询商品信息
     */
    fun querySkuDetails(
        itemType: String,
        skuList: List<String>
    ): Observable<EventResult<Boolean, ArrayList<SkuDetails>>> {
        // Connects first, which emits at once when isConnected is already true.
        return startServiceConnection().flatMap(
            {
                if (it.result) {
                    Observable.create(SkuQuerySource(skuList, itemType))
                } else {
                    Single.just(
                        EventResult(
                            false,
                            ArrayList<SkuDetails>(),
                            it.code
                        )
                    ).toObservable()
                }
            }, false, Int.MAX_VALUE
        )
    }

    /**
     * Emits one EventResult and completes: true with 0 after a successful setup, false with the
     * store's code after a failed setup, or false with -1 on a disconnect. isConnected is read
     * when this method runs, not at subscription time, and each subscription to the created
     * observable calls startConnection again.
     */
    fun startServiceConnection(): Observable<EventResult<Boolean, Int>> {
        return if (isConnected) {
            Observable.just(EventResult(true, 0))
        } else {
            Observable.create(ObservableOnSubscribe<EventResult<Boolean, Int>> { emitter ->
                val listener = object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult?) {
                        if (result != null && result.responseCode == 0) {
                            isConnected = true
                            emitter.onNext(EventResult(true, 0))
                            emitter.onComplete()
                        } else {
                            // A failed setup clears pendingSku, so a later launch of that product
                            // is not refused as a duplicate.
                            pendingSku = null
                            emitter.onNext(EventResult(false, 0, result?.responseCode))
                            emitter.onComplete()
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        isConnected = false
                        // After a completed setup the emitter is already done and ignores these
                        // signals, but the flag still drops, so the next call sets up again.
                        emitter.onNext(EventResult(false, -1))
                        emitter.onComplete()
                    }
                }
                // 建立与结算服务的连接
                billingClient?.startConnection(listener)
            })
        }
    }

    /**
     * Asks the store for the details of skuList, emits once and completes. A failed query gives an
     * empty list with the store's code.
     */
    inner class SkuQuerySource(
        private val skuList: List<String>,
        private val itemType: String
    ) : ObservableOnSubscribe<EventResult<Boolean, ArrayList<SkuDetails>>> {
        override fun subscribe(emitter: ObservableEmitter<EventResult<Boolean, ArrayList<SkuDetails>>>) {
            val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build()
            billingClient!!.querySkuDetailsAsync(params) { result, skuDetailsList ->
                if (result.responseCode == 0) {
                    // A null list with code 0 becomes an empty list, so callers still get success
                    // with no entries.
                    emitter.onNext(EventResult(true, ArrayList(skuDetailsList.orEmpty())))
                } else {
                    emitter.onNext(EventResult(false, ArrayList<SkuDetails>(), result.responseCode))
                }
                emitter.onComplete()
            }
        }
    }

    /**
     * Reports the answer to an acknowledgement started by onPurchasesUpdated into the manager's
     * current subject. Codes 0 and 7 count as success and carry the acknowledged purchase, and any
     * other code is a failure without it. Both paths complete the subject and clear pendingSku.
     */
    class AcknowledgeListener(
        private val purchase: Purchase,
        private val manager: BillingManager
    ) : AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(result: BillingResult) {
            when (result.responseCode) {
                0, 7 -> {
                    manager.purchaseResultSubject?.onNext(
                        PurchaseResult(true, purchase, result.responseCode)
                    )
                    manager.purchaseResultSubject?.onComplete()
                    manager.pendingSku = null
                }
                else -> {
                    manager.purchaseResultSubject?.onNext(
                        PurchaseResult(
                            false,
                            null,
                            result.responseCode
                        )
                    )
                    manager.purchaseResultSubject?.onComplete()
                    manager.pendingSku = null
                }
            }
        }
    }
}
