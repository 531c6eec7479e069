/*
 * Lists the feature videos for the home source section.
 */
package com.brinelin.vidLight.common.config

import com.brinelin.vidLight.model.FeatureVideoModel
import java.io.Serializable

data class HomeVideoConfig(var items: List<FeatureVideoModel>): Serializable
