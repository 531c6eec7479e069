package app.billing.iap

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.text.TextUtils
import c.d.a.a.k_2
import c.d.a.a.l_2
import c.d.a.a.m_2
import c.d.a.a.o_2
import c.d.a.a.q_2
import c.d.a.a.r
import c.d.a.a.s
import c.d.a.a.t
import c.d.a.a.u
import com.android.billingclient.api.ProxyBillingActivity
import h.a.j_2
import h.a.p_2
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * 内购管理器，只管理内购，不进行其他处理
 */
class BillingManager(
    private val activity: Activity,
    private val publicKey: String
) : t {

    // 购买结果订阅
    private var purchaseResultSubject: h.a.x.b<PurchaseResult>? = null
    /**
     * Besides filtering purchase updates in a(), this blocks a second launch of the same product.
     * Every terminal outcome clears it, so a later launch of that product is allowed again.
     */
    private var pendingSku: ISkuDetails? = null // 正在处理的商品
    /**
     * Only a successful setup sets this, and a disconnect clears it. While it is true,
     * startServiceConnection2 skips setup and reports success without asking the client.
     */
    private var isConnected = false // 连接状态标记
    var billingClient: c.d.a.a.d? = null

    /**
     * The client is created once with this instance as its purchase listener, so updates from
     * every launch arrive in a().
     */
    init {
        // 初始化 BillingClient
        billingClient = c.d.a.a.j_2(activity, 0, 0, true, this)
    }

    /**
     * Purchase update callback. Every terminal branch completes purchaseResultSubject and clears
     * pendingSku, even when no value is emitted.
     */
    override fun a(result: q_2?, purchases: List<s>?) {
        when {
            result != null && result.a == 0 -> {
                // Only purchases for the product being launched are handled. When pendingSku is
                // null, String?.equals matches only a purchase whose b() is also null. With no
                // match, this branch emits nothing and leaves the subject open.
                purchases?.filter {
                    pendingSku?.productId.equals(it.b())
                }?.forEach { purchase ->
                    val verified = try {
                        // The signature is checked locally against the stored public key. An
                        // IOException is treated as a failed check, not passed upward.
                        PurchaseSecurity.verifyPurchaseSelf(
                            publicKey,
                            purchase.a_5,
                            purchase.b
                        )
                    } catch (e: IOException) {
                        false
                    }
                    if (verified) {
                        val purchaseToken = purchase.a()
                        val developerPayload = purchase.c_4.optString("developerPayload")
                        val params = c.d.a.a.a(null).apply {
                            a = developerPayload
                            b = purchaseToken
                        }

                        // A missing "acknowledged" field defaults to true, so such a purchase is
                        // reported at once. An unacknowledged one is reported later by
                        // AcknowledgeListener, which also completes the subject and clears
                        // pendingSku.
                        if (!purchase.c_4.optBoolean("acknowledged", true)) {
                            billingClient?.apply {
                                a(params, AcknowledgeListener(purchase, this@BillingManager))
                            }
                        } else {
                            // On this path success carries the update's code, which is 0, and no
                            // purchase object. The acknowledge path attaches the purchase.
                            purchaseResultSubject?.d(PurchaseResult(true, null, result.a))
                            purchaseResultSubject?.b()
                            this.pendingSku = null
                        }
                    } else {
                        // 验签失败时，仅当存在未处理的订阅时才回调
                        if (pendingSku != null) {
                            // The failure uses the fixed code 100 instead of the update's code,
                            // which was 0.
                            purchaseResultSubject?.d(
                                PurchaseResult(
                                    false,
                                    null,
                                    100
                                )
                            )
                        }
                        purchaseResultSubject?.b()
                        this.pendingSku = null
                    }
                }
            }
            // Already owned (7) counts as success.
            result != null && result.a == 7 -> {
                // 已拥有该商品，仅当存在未处理的订阅时才回调
                if (pendingSku != null) {
                    purchaseResultSubject?.d(PurchaseResult(true, null, 7))
                }
                purchaseResultSubject?.b()
                this.pendingSku = null
            }
            else -> {
                // 其他错误，仅当存在未处理的订阅时才回调
                if (result != null && pendingSku != null) {
                    purchaseResultSubject?.d(PurchaseResult(false, null, result.a))
                }
                purchaseResultSubject?.b()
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
    ): j_2<PurchaseResult> {
        // Relaunching the product already in flight fails at once with code 6. The running flow
        // and its subject are left untouched.
        if (pendingSku?.productId?.equals(skuId.productId) == true) {
            return p_2.a(PurchaseResult(false, null, 6)).c()
        }
        // This is set before connecting so the later steps can read it and clear it on failure.
        pendingSku = skuId // 记录当前处理的订阅
        return startServiceConnection2().i({
            if (it.result) {
                val ids = mutableListOf<String>()
                // Only the pending product is queried. If a failure elsewhere cleared pendingSku
                // in the meantime, an empty id is sent.
                ids.add(pendingSku?.productId ?: "")
                querySkuDetails(skuType, ids)
            } else {
                // When the connection fails, the query is skipped and its code is carried to the
                // next step, which clears pendingSku.
                p_2.a(
                    EventResult(
                        false, ArrayList<u>(), it.code
                    )
                ).c()
            }
        }, false, Int.MAX_VALUE).i({
            if (it.result) {
                // Each launch gets a fresh subject. a() reports into whichever subject was stored
                // last.
                val subject = h.a.x.b<PurchaseResult>(h.a.x.b.c_2<PurchaseResult>(16))
                // A successful query is expected to hold at least one entry, and index 0 is taken
                // as the requested product.
                val skuDetail = it.data[0]
                val billingFlowParams = c.d.a.a.p_2()
                billingFlowParams.a = skuDetail
                billingFlowParams.b = oldSku
                billingFlowParams.c = null
                billingFlowParams.d = false
                // Because e is 1, hasExtraParams below is always true, so this launch needs
                // client.l.
                billingFlowParams.e = 1
                billingFlowParams.f = null
                // The subject is stored before the launch attempt, so any result delivered during
                // the launch finds it.
                purchaseResultSubject = subject
                val client = billingClient as c.d.a.a.j_2
                // 启动购买界面，结果通过 purchaseResultSubject 回调
                run launch@{
                    // Each early return reports through client.d and still falls through to return
                    // the subject, so callers always receive it.
                    if (!client.g()) {
                        client.d(r.n)
                        return@launch
                    }
                    val details = billingFlowParams.a
                    val itemType = if (details == null) null else details.b.optString("type")
                    val sku = if (details == null) null else details.b.optString("productId")
                    val hasRewardToken = details != null && details.b.has("rewardToken")
                    if (sku == null) {
                        c.d.a.b.a.i("BillingClient", "Please fix the input params. SKU can't be null.")
                        client.d(r.k)
                        return@launch
                    }
                    if (itemType == null) {
                        c.d.a.b.a.i("BillingClient", "Please fix the input params. SkuType can't be null.")
                        client.d(r.l)
                        return@launch
                    }
                    if (itemType == "subs" && !client.j) {
                        c.d.a.b.a.i("BillingClient", "Current client doesn't support subscriptions.")
                        client.d(r.p)
                        return@launch
                    }
                    // oldSku is a non-null parameter, so this is always true here and client.k is
                    // required.
                    val replacesSku = billingFlowParams.b != null
                    if (replacesSku && !client.k) {
                        c.d.a.b.a.i("BillingClient", "Current client doesn't support subscriptions update.")
                        client.d(r.q)
                        return@launch
                    }
                    val hasExtraParams = billingFlowParams.d || billingFlowParams.c != null ||
                            billingFlowParams.f != null || billingFlowParams.e != 0
                    if (hasExtraParams && !client.l) {
                        c.d.a.b.a.i(
                            "BillingClient",
                            "Current client doesn't support extra params for buy intent."
                        )
                        client.d(r.g)
                        return@launch
                    }
                    if (hasRewardToken && !client.l) {
                        c.d.a.b.a.i(
                            "BillingClient",
                            "Current client doesn't support extra params for buy intent."
                        )
                        client.d(r.g)
                        return@launch
                    }
                    c.d.a.b.a.h("BillingClient", "Constructing buy intent for $sku, item type: $itemType")
                    // Here the bundle carries every option. The other branches send only the
                    // replacement or the plain request.
                    val future: Future<*> = if (client.l) {
                        val bundle = c.d.c.a.a.d0("playBillingLibraryVersion", client.b)
                        val prorationMode = billingFlowParams.e
                        // A mode of 0 means the key is omitted.
                        if (prorationMode != 0) {
                            bundle.putInt("prorationMode", prorationMode)
                        }
                        if (!TextUtils.isEmpty(billingFlowParams.c)) {
                            bundle.putString("accountId", billingFlowParams.c)
                        }
                        if (billingFlowParams.d) {
                            bundle.putBoolean("vr", true)
                        }
                        // An empty oldSku passes the replacement check above but adds no
                        // skusToReplace entry.
                        if (!TextUtils.isEmpty(billingFlowParams.b)) {
                            bundle.putStringArrayList(
                                "skusToReplace",
                                ArrayList(Arrays.asList(billingFlowParams.b))
                            )
                        }
                        if (!TextUtils.isEmpty(billingFlowParams.f)) {
                            bundle.putString("developerId", billingFlowParams.f)
                        }
                        // This is sent only when both client flags are set.
                        if (client.n && client.p) {
                            bundle.putBoolean("enablePendingPurchases", true)
                        }
                        // details is non-null here because sku was derived from it and passed the
                        // null check.
                        if (!details.b.optString("skuDetailsToken").isEmpty()) {
                            bundle.putString("skuDetailsToken", details.b.optString("skuDetailsToken"))
                        }
                        if (hasRewardToken) {
                            bundle.putString("rewardToken", details.b.optString("rewardToken"))
                            // The age flags go out only together with a reward token, and only
                            // when nonzero.
                            val childDirected = client.f
                            if (childDirected != 0) {
                                bundle.putInt("childDirected", childDirected)
                            }
                            val underAgeOfConsent = client.g
                            if (underAgeOfConsent != 0) {
                                bundle.putInt("underAgeOfConsent", underAgeOfConsent)
                            }
                        }
                        // This is 9 when client.n is set, otherwise 7 for d or 6. With d false, it
                        // is 6 unless client.n is set.
                        val apiVersion = if (client.n) 9 else if (billingFlowParams.d) 7 else 6
                        client.e(k_2(client, apiVersion, sku, itemType, bundle), 5000L, null)
                    } else if (replacesSku) {
                        client.e(l_2(client, billingFlowParams, sku), 5000L, null)
                    } else {
                        client.e(m_2(client, sku, itemType), 5000L, null)
                    }
                    try {
                        // This blocks the calling thread for up to 5000 ms waiting for the buy
                        // intent.
                        val bundle = future.get(5000L, TimeUnit.MILLISECONDS) as Bundle
                        val responseCode = c.d.a.b.a.g(bundle, "BillingClient")
                        val debugMessage = c.d.a.b.a.f(bundle, "BillingClient")
                        // A non-zero code is passed straight to a listener with a null purchase
                        // list, and the purchase UI is not started.
                        if (responseCode != 0) {
                            c.d.a.b.a.i(
                                "BillingClient",
                                "Unable to buy item, Error response code: $responseCode"
                            )
                            val builder = q_2.a()
                            builder.a = responseCode
                            builder.b = debugMessage
                            val billingResult = builder.a()
                            client.d.b.a_5.a(billingResult, null)
                            return@launch
                        }
                        // ProxyBillingActivity hosts the purchase UI. Its outcome returns through
                        // the result receiver, not from this call.
                        val intent = Intent(activity, ProxyBillingActivity::class.java)
                        intent.putExtra("result_receiver", client.r_2)
                        intent.putExtra("BUY_INTENT", bundle.getParcelable<PendingIntent>("BUY_INTENT"))
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        // A timeout or cancellation reports one code and any other exception
                        // another. Neither is rethrown.
                        if (e is TimeoutException || e is CancellationException) {
                            c.d.a.b.a.i(
                                "BillingClient",
                                "Time out while launching billing flow: ; for sku: $sku; try to reconnect"
                            )
                            client.d(r.o)
                        } else {
                            c.d.a.b.a.i(
                                "BillingClient",
                                "Exception while launching billing flow: ; for sku: $sku; try to reconnect"
                            )
                            client.d(r.n)
                        }
                    }
                }
                // The subject is returned even if the launch step failed. Outcomes arrive only
                // through it.
                subject
            } else {
                // A failed query clears pendingSku so the same product can be launched again.
                pendingSku = null
                p_2.a(PurchaseResult(false, null, it.code)).c()
            }
        }, false, Int.MAX_VALUE)
    }

    /**
     * 查询当前购买记录
     */
    fun queryPurchases(): j_2<EventResult<Boolean, s.a>> {
        return startServiceConnection2().i({
            if (it.result) {
                j_2.f(PurchaseQuerySource(this@BillingManager))
            } else {
                // A connection failure here also clears a pendingSku set by a running launch.
                pendingSku = null
                p_2.a(
                    EventResult(
                        false, s.a(null, null), it.code
                    )
                ).c()
            }
        }, false, Int.MAX_VALUE)
    }

    /**
     * 查询商品信息
     */
    fun querySkuDetails(
        itemType: String,
        skuList: List<String>
    ): j_2<EventResult<Boolean, ArrayList<u>>> {
        return startServiceConnection2().i(
            {
                if (it.result) {
                    j_2.f(SkuQuerySource(skuList, itemType))
                } else {
                    p_2.a(
                        EventResult(
                            false,
                            ArrayList<u>(),
                            it.code
                        )
                    ).c()
                }
            }, false, Int.MAX_VALUE
        )
    }

    /**
     * Setup runs for each subscriber only while isConnected is false.
     */
    fun startServiceConnection2(): j_2<EventResult<Boolean, Int>> {
        return if (isConnected) {
            j_2.k(EventResult(true, 0))
        } else {
            j_2.f(h.a.l_2<EventResult<Boolean, Int>> connect@{ emitter ->
                val createEmitter = emitter as h.a.v.e.c.b.a<EventResult<Boolean, Int>>
                val listener = object : o_2 {
                    override fun a(result: q_2?) {
                        // Only code 0 marks the connection as usable. Any other code, or a null
                        // result, clears pendingSku.
                        if (result != null && result.a == 0) {
                            isConnected = true
                            createEmitter.c(EventResult(true, 0))
                            createEmitter.a()
                        } else {
                            pendingSku = null
                            createEmitter.c(EventResult(false, 0, result?.a))
                            createEmitter.a()
                        }
                    }

                    // A disconnect resets isConnected so the next call runs setup again. It
                    // reports code -1.
                    override fun b() {
                        isConnected = false
                        createEmitter.c(EventResult(false, -1))
                        createEmitter.a()
                    }
                }
                // 建立与结算服务的连接
                val client = billingClient as c.d.a.a.j_2
                if (client.g()) {
                    c.d.a.b.a.h("BillingClient", "Service connection is valid. No need to re-initialize.")
                    listener.a(r.m)
                } else {
                    val state = client.a_5
                    // Per the log lines, state 1 is connecting and 3 is closed. A closed client is
                    // not reconnected here.
                    if (state == 1) {
                        c.d.a.b.a.i(
                            "BillingClient",
                            "Client is already in the process of connecting to billing service."
                        )
                        listener.a(r.d)
                    } else if (state == 3) {
                        c.d.a.b.a.i(
                            "BillingClient",
                            "Client was already closed and can't be reused. Please create another instance."
                        )
                        listener.a(r.n)
                    } else {
                        // The state is marked as connecting before binding. Every failure path
                        // resets it to 0 below, so a later call can retry.
                        client.a_5 = 1
                        val broadcastManager = client.d
                        val receiver = broadcastManager.b
                        val context: Context = broadcastManager.a_5
                        val filter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
                        // The flag guards this so the receiver is registered only once.
                        if (!receiver.b) {
                            context.registerReceiver(receiver.`this$0`.b, filter)
                            receiver.b = true
                        }
                        c.d.a.b.a.h("BillingClient", "Starting in-app billing setup.")
                        client.i = client.f_2(listener, null)
                        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                        intent.setPackage("com.android.vending")
                        val list: List<ResolveInfo>? = client.e.packageManager.queryIntentServices(intent, 0)
                        if (list != null && !list.isEmpty()) {
                            val serviceInfo: ServiceInfo? = list[0].serviceInfo
                            if (serviceInfo != null) {
                                val packageName = serviceInfo.packageName
                                val name = serviceInfo.name
                                // Besides the package restriction on the intent, the resolved
                                // service must itself belong to com.android.vending.
                                if ("com.android.vending" == packageName && name != null) {
                                    val componentName = ComponentName(packageName, name)
                                    val bindIntent = Intent(intent)
                                    bindIntent.component = componentName
                                    bindIntent.putExtra("playBillingLibraryVersion", client.b)
                                    // Flag 1 is Context.BIND_AUTO_CREATE. After a successful bind,
                                    // the result arrives later through the connection built with
                                    // listener.
                                    if (client.e.bindService(bindIntent, client.i, 1)) {
                                        c.d.a.b.a.h("BillingClient", "Service was bonded successfully.")
                                        return@connect
                                    }
                                    c.d.a.b.a.i("BillingClient", "Connection to Billing service is blocked.")
                                } else {
                                    c.d.a.b.a.i("BillingClient", "The device doesn't have valid Play Store.")
                                }
                            }
                        }
                        client.a_5 = 0
                        c.d.a.b.a.h("BillingClient", "Billing service unavailable on device.")
                        listener.a(r.c_4)
                    }
                }
            })
        }
    }

    /**
     * This finishes a launch once acknowledgement completes. Codes 0 and 7 count as success and
     * carry the purchase.
     */
    class AcknowledgeListener(
        private val purchase: s,
        private val manager: BillingManager
    ) : c.d.a.a.b {
        override fun a(result: q_2) {
            when (result.a) {
                0, 7 -> {
                    manager.purchaseResultSubject?.d(
                        PurchaseResult(true, purchase, result.a)
                    )
                    manager.purchaseResultSubject?.b()
                    manager.pendingSku = null
                }
                else -> {
                    manager.purchaseResultSubject?.d(
                        PurchaseResult(
                            false,
                            null,
                            result.a
                        )
                    )
                    manager.purchaseResultSubject?.b()
                    manager.pendingSku = null
                }
            }
        }
    }
}
