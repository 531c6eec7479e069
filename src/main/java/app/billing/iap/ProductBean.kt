package app.billing.iap

import com.android.billingclient.api.SkuDetails
import java.io.Serializable

/**
 * A product as the config lists it. The price fields start from the config and are replaced by the
 * store's details once they are loaded (updateSkuBean).
 */
open class ProductBean : ISkuDetails, Serializable {
    override var productId: String? = null
    var type: Int? = null
    var isForeverSub: Boolean? = null
    var price: Float? = null
    var currencyCode: String? = null
    var priceText: String? = null

    fun updateSkuBean(skuDetails: SkuDetails) {
        price = skuDetails.priceAmountMicros / 1_000_000F
        currencyCode = skuDetails.priceCurrencyCode
        priceText = skuDetails.price
    }
}
