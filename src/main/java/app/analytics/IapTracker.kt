package app.analytics

import app.billing.iap.ProductBean
import app.billing.iap.ProductType
import app.billing.iap.PurchaseResult
import c.i.d.j_2
import com.torvinor.xilib.Receipt
import com.torvinor.xilib.XiApi

object IapTracker {
    var xiApi: XiApi? = null

    fun reportPurchase(purchaseResult: PurchaseResult, product: ProductBean) {
        // Types other than IAP and SUB are reported as unknown.
        val purchaseType: String = when (product.type) {
            ProductType.IAP.value -> {
                "iap"
            }

            ProductType.SUB.value -> {
                "subscribe"
            }

            else -> {
                "unknown"
            }
        }
        val code = purchaseResult.code
        // Only code 0 is reported. A null or any other code posts nothing.
        if (code != null && code == 0) {
            val receipt = Receipt(
                purchaseResult.purchase?.a_5 ?: "",
                purchaseResult.purchase?.b ?: "",
            )
            // Missing fields fall back to a price of 0, an empty product id and currency US.
            val price = product.price ?: 0F
            val productId = product.productId ?: ""
            val receiptString = j_2().j(receipt)
            val currency = product.currencyCode ?: "US"
            try {
                // Until a client exists, every reported purchase starts its own fetch and client
                // creation.
                if (xiApi == null) {
                    // The client needs the advertising id, so it is created before the purchase is posted.
                    h.a.j_2.f(AdvertisingIdFetcher)
                        .q(h.a.w.a.b_3)
                        .m(h.a.r.a.a.a())
                        .o(
                            XiInitializer(
                                purchaseType, price, productId, receiptString, currency
                            ),
                            ErrorLogger,
                            h.a.v.b.a.c_4, h.a.v.b.a.d
                        )
                } else {
                    xiApi?.postIap(purchaseType, price, productId, receiptString, currency)
                }
            } catch (e: Exception) {
            }
        }
    }
}
