package app.billing.iap

import com.android.billingclient.api.Purchase

/**
 * The end of one purchase or restore. code is the store's response code, or the app's own (5 stream
 * error, 6 already in flight, 100 signature check failed).
 */
data class PurchaseResult(val success: Boolean, val purchase: Purchase?, val code: Int?)
