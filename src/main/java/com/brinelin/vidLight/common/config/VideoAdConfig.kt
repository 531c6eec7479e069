/*
 * Holds two lists of ad placement ids, intPlacementIds and rewardPlacementIds.
 */
package com.brinelin.vidLight.common.config

import java.io.Serializable

data class VideoAdConfig(
    var intPlacementIds: List<VideoPlacementId>,
    var rewardPlacementIds: List<VideoPlacementId>
):Serializable
