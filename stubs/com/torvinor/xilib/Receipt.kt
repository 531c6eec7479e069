// Stand-in for xilib (com.torvinor.xilib, the in-house reporting library, not served): a store receipt, sent as JSON.
package com.torvinor.xilib

data class Receipt(
    val purchaseData: String,
    val signature: String
)
