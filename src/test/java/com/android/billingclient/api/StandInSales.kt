package com.android.billingclient.api

/**
 * Test code only: fills the billing stand-in's store (StandInStore is package-private, so the app
 * itself has no way to it). The stand-in starts unpaid; a test that fills it must call reset().
 */
object StandInSales {
    /** The store sells the product: a purchase flow for it reaches ProxyBillingActivity. */
    fun sells(sku: String, skuType: String) {
        StandInStore.catalogue += SkuDetails("""{"productId":"$sku","type":"$skuType","price":"$29.99"}""")
    }

    /** The account already owns the product (an acknowledged purchase). */
    fun owns(sku: String, skuType: String) {
        StandInStore.addOwned(skuType, Purchase("""{"productId":"$sku","purchaseToken":"token-$sku","acknowledged":true}""", ""))
    }

    fun reset() = StandInStore.reset()
}
