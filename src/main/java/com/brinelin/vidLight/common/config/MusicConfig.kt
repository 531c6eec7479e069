/*
 * Holds two music group lists: the feature albums and the effect music groups.
 */
package com.brinelin.vidLight.common.config

import com.brinelin.vidLight.model.MusicGroup
import java.io.Serializable

data class MusicConfig(val featureMusicAlbums: List<MusicGroup>,
                  val effectMusicGroups: List<MusicGroup>): Serializable
