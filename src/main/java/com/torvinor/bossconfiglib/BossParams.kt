/*
 * Four plain request fields that BossApi copies into the map it signs and sends.
 */
package com.torvinor.bossconfiglib

data class BossParams(
    val clientName: String,
    val clientVersion: String,
    val env: String,
    val category: String
)
