/*
 * Mutable Serializable record of a name, cover and download URLs, an integer price and time.
 */
package com.brinelin.vidLight.model

import java.io.Serializable

data class MusicEffect(
    var name: String, var coverUrl: String, var downloadUrl: String, var price: Int, var time: Int
) : Serializable
