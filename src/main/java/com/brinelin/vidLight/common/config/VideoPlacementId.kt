package com.brinelin.vidLight.common.config

import java.io.Serializable

/**
 * Serializable, so instances can go through Java serialization; limitTime is 30 unless given.
 */
data class VideoPlacementId(var type: String, var pid: String, var limitTime: Int = 30) : Serializable
