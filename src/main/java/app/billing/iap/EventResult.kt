package app.billing.iap

/**
 * One answer of the billing manager: the outcome, its data and, on failure, the store's code.
 */
data class EventResult<R, D>(val result: R, val data: D, val code: Int? = null)
