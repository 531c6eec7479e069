/*
 * Reads a purchases query result and stores in PreferenceStoreImpl.isVip whether any purchased SKU
 * matches the splash activity's skuList or productIds.
 */
package app.callbacks

import app.billing.iap.EventResult
import app.media.PreferenceStoreImpl
import app.media.isVip
import com.android.billingclient.api.Purchase
import com.brinelin.vidLight.ui.activity.SplashActivity
import io.reactivex.functions.Consumer

class SplashCheckConsumer<T>(private val activity: SplashActivity) : Consumer<T> {
    override fun accept(response: T) {
        val purchases = (response as EventResult<Boolean, Purchase.PurchasesResult>).data.purchasesList
        val purchasedSkus = purchases?.map { it.sku }
        // A null purchase list gives null here, and the elvis operator turns that into false.
        val hasPurchase = purchasedSkus?.any { activity.skuList.contains(it) || activity.productIds.contains(it) } ?: false
        PreferenceStoreImpl.isVip = hasPurchase
    }
}
