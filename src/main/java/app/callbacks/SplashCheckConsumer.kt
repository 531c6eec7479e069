package app.callbacks

import app.billing.iap.EventResult
import app.media.PreferenceStoreImpl
import app.media.setVip
import com.brinelin.vidLight.ui.activity.SplashActivity
import io.reactivex.functions.Consumer

/**
 * Overwrites the VIP flag either way, so a result with no match clears it.
 */
class SplashCheckConsumer<T>(private val activity: SplashActivity) : Consumer<T> {
    override fun accept(response: T) {
        val purchases = (response as EventResult<c.d.a.a.s.a>).data.a
        val purchasedSkus = purchases?.map { it.b() }
        // A null purchase list counts as no purchase. A SKU matches if it is in either skuList or
        // productIds.
        val hasPurchase = purchasedSkus?.any { activity.skuList.contains(it) || activity.productIds.contains(it) } ?: false
        setVip(PreferenceStoreImpl, hasPurchase)
    }
}
