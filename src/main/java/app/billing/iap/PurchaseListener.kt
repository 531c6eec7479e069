/*
 * Receives the outcome of one purchase or restore as a PurchaseResult.
 */
package app.billing.iap

interface PurchaseListener {
    fun onPurchaseResult(purchaseResult: PurchaseResult)
}
