package app.callbacks

import app.billing.iap.EventResult
import app.media.PreferenceStoreImpl
import app.media.isVip
import com.android.billingclient.api.Purchase
import com.brinelin.vidLight.ui.activity.SplashActivity
import io.reactivex.functions.Consumer

/**
 * Sets the VIP flag from an answered purchase query, so a result with no match clears it. A failed
 * query leaves the flag as it was.
 */
class SplashCheckConsumer<T>(private val activity: SplashActivity) : Consumer<T> {
    override fun accept(response: T) {
        val result = response as EventResult<Boolean, Purchase.PurchasesResult>
        if (!result.result) return
        // A null purchase list is a failed in-app query, so it changes nothing either.
        val purchases = result.data.purchasesList ?: return
        val purchasedSkus = purchases.map { it.sku }
        // A SKU matches if it is in either skuList or productIds.
        val hasPurchase = purchasedSkus.any { activity.skuList.contains(it) || activity.productIds.contains(it) }
        PreferenceStoreImpl.isVip = hasPurchase
    }
}
