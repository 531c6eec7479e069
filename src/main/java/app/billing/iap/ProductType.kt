package app.billing.iap

/**
 * ProductBean.type values: 0 is a subscription, any other value a one-time product.
 */
enum class ProductType(val value: Int) {
    SUB(0),
    IAP(1)
}
