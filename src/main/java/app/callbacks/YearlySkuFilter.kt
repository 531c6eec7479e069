/*
 * Goes through the SKU details that a billing query returned and updates the configured yearly
 * item with each one whose sku occurs in its productId. With no config, no yearly item or no
 * match, nothing changes; several matches are applied in list order.
 */
package app.callbacks

import app.billing.iap.EventResult
import com.android.billingclient.api.SkuDetails
import com.brinelin.vidLight.common.config.AppConfigManager
import io.reactivex.functions.Consumer

object YearlySkuFilter : Consumer<EventResult<Boolean, ArrayList<SkuDetails>>> {
    override fun accept(t: EventResult<Boolean, ArrayList<SkuDetails>>) {
        // Hands the store details of the configured yearly item over to that item.
        t.data.forEach {
            AppConfigManager.appConfigBean?.iap_config?.yearlyItem?.productId?.let { pid ->
                if (pid.contains(it.sku)) {
                    AppConfigManager.appConfigBean?.iap_config?.yearlyItem?.updateSkuBean(it)
                }
            }
        }
    }
}
