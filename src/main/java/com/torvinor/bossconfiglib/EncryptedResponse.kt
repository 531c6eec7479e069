/*
 * Mutable holder of two nullable strings, both defaulting to null.
 */
package com.torvinor.bossconfiglib

data class EncryptedResponse(
        var d: String? = null,
        var v: String? = null,
)
