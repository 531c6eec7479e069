/*
 * Serializable named group with a cover URL and a list of MusicEffect entries.
 */
package com.brinelin.vidLight.model

import java.io.Serializable

data class MusicGroup(
    var name: String,
    var coverUrl: String,
    var musicList: List<MusicEffect>
) : Serializable
