/*
 * Root of the app configuration, parsed from JSON by AppConfigManager; any section missing from
 * the JSON stays null.
 */
package com.brinelin.vidLight.common.config

import java.io.Serializable

data class AppConfigBean(
    var effect_config: EffectConfig? = null,
    var music_config: MusicConfig? = null,
    var iap_config: IapConfig? = null,
    var homesource_config: HomeVideoConfig? = null,
    var ads_display_config: VideoAdConfig? = null
): Serializable
