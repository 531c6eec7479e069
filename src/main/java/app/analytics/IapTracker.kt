/*
 * Reports a successful purchase to the XiApi client and creates that client on first use.
 * reportPurchase maps the product type to a label and packs the purchase JSON and signature into a
 * JSON receipt. When xiApi is set, it posts at once. Otherwise it fetches the advertising id on
 * the io scheduler and hands the post to XiInitializer on the main thread, which creates the
 * client, stores it in xiApi and then posts.
 */
package app.analytics

import app.billing.iap.ProductBean
import app.billing.iap.ProductType
import app.billing.iap.PurchaseResult
import com.google.gson.Gson
import com.torvinor.xilib.Receipt
import com.torvinor.xilib.XiApi
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object IapTracker {
    var xiApi: XiApi? = null

    fun reportPurchase(purchaseResult: PurchaseResult, product: ProductBean) {
        // Type values other than the IAP and SUB values, null included, are sent as "unknown".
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
        // Only code 0 counts as success; any other code, or null, reports nothing.
        if (code != null && code == 0) {
            val receipt = Receipt(
                purchaseResult.purchase?.originalJson ?: "",
                purchaseResult.purchase?.signature ?: "",
            )
            // Missing fields fall back to a price of 0, an empty product id and currency USD.
            val price = product.price ?: 0F
            val productId = product.productId ?: ""
            val receiptString = Gson().toJson(receipt)
            val currency = product.currencyCode ?: "USD"
            // The catch only covers throws made while setting up or posting in this call; a failed
            // id fetch goes to ErrorLogger, which drops it, and the purchase is not reported.
            try {
                if (xiApi == null) {
                    // The client needs the advertising id, so it is created before the purchase is posted.
                    Observable.create(AdvertisingIdFetcher)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            XiInitializer(
                                purchaseType, price, productId, receiptString, currency
                            ),
                            ErrorLogger
                        )
                } else {
                    xiApi?.postIap(purchaseType, price, productId, receiptString, currency)
                }
            } catch (e: Exception) {
            }
        }
    }
}
