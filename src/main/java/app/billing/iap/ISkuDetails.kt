package app.billing.iap

/**
 * A product the billing manager can buy, known by its store id.
 */
interface ISkuDetails {
    val productId: String?
}
