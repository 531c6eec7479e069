package com.brinelin.vidLight.common.config

import java.io.Serializable

/**
 * Serializable, so instances can go through Java serialization; limitTime is 30 unless given.
 * Every field has a default, so Gson builds it through the no-argument constructor and keeps them.
 */
data class VideoPlacementId(var type: String = "", var pid: String = "", var limitTime: Int = 30) : Serializable
