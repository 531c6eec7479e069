/*
 * Holds a name with GIF and MP4 URL strings; Serializable, so Java serialization can carry it.
 */
package com.brinelin.vidLight.model

import java.io.Serializable

data class FeatureVideoModel(
    var name: String, var homegifUrl: String, var homemp4Url: String
) : Serializable
