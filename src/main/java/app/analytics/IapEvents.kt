/*
 * Extensions on AnalyticsLogger that log a finished or failed purchase with entrance and product
 * names; logEvent drops either name when it is empty.
 */
package app.analytics

fun AnalyticsLogger.iapPurchased(entranceName: String, productName: String) {
    val map = HashMap<String, Any>()
    map["EntranceName"] = entranceName
    map["ProductName"] = productName
    logEvent("IapPurchased", map)
}

fun AnalyticsLogger.iapPurchaseFailed(entranceName: String, productName: String) {
    val map = HashMap<String, Any>()
    map["EntranceName"] = entranceName
    map["ProductName"] = productName
    logEvent("IapPurchaseFailed", map)
}
