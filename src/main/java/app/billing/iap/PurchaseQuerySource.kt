package app.billing.iap

import c.d.a.a.q_2
import c.d.a.a.r
import c.d.a.a.s
import h.a.k_2
import h.a.l_2

// 查询内购与订阅记录，并确认未确认的购买
class PurchaseQuerySource(
    private val owner: BillingManager
) : l_2<EventResult<Boolean, s.a>> {

    /**
     * This runs synchronously, emits once and completes.
     */
    override fun a(it: k_2<EventResult<Boolean, s.a>>) {
        // 查询内购处理
        val inAppResult: s.a = owner.billingClient!!.b("inapp")
        val client = owner.billingClient as c.d.a.a.j_2
        // Subscriptions are queried only on a connected client with client.j set.
        val responseCode = when {
            !client.g() -> r.n
            client.j -> r.m
            else -> r.h
        }
        if (responseCode.a == 0) {
            val subResult = owner.billingClient!!.b("subs")
            // The subs results are merged only when their query returned 0. Otherwise only in-app
            // purchases are returned.
            if (subResult.b.a == 0) {
                inAppResult.a.addAll(subResult.a)
            }
        }
        inAppResult.a.forEach {
            val purchaseToken = it.a()
            val developerPayload = it.c_4.optString("developerPayload")
            val params = c.d.a.a.a(null).apply {
                a = developerPayload
                b = purchaseToken
            }
            // Unacknowledged purchases are acknowledged with the result ignored. The emit below
            // does not wait for them.
            if (!it.c_4.optBoolean("acknowledged", true)) {
                owner.billingClient?.apply {
                    a(params, NoOpAcknowledgeListener)
                }
            }
        }
        // The result is always marked true. The in-app query's own code stays inside inAppResult.
        val emitter = it as h.a.v.e.c.b.a<EventResult<Boolean, s.a>>
        emitter.c(EventResult(true, inAppResult))
        emitter.a()

    }

    object NoOpAcknowledgeListener : c.d.a.a.b {
        override fun a(result: q_2?) {
            // no-op
        }
    }
}
