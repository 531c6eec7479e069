/*
 * Billing product model that adds display text, discount, unit, trial flag and currency to
 * ProductBean.
 */
package com.brinelin.vidLight.model

import app.billing.iap.ProductBean

data class VidLightSkuBean(
    var tag:Int?,
    var disCount:Int?,
    var title:String?,
    var description:String?,
    var continueBottomDes:String?,
    var unit:Int = 1,
    var istrial: Boolean = false,
    var currency: String? = "$",
) : ProductBean()
