/*
 * Purchase configuration: optional monthly, yearly and lifetime sku entries, plus a required
 * publicKey string.
 */
package com.brinelin.vidLight.common.config

import com.brinelin.vidLight.model.VidLightSkuBean
import java.io.Serializable

data class IapConfig (
    var monthlyItem: VidLightSkuBean? = null,
    var yearlyItem: VidLightSkuBean? = null,
    var lifetimeItem: VidLightSkuBean? = null,
    var publicKey: String
): Serializable
