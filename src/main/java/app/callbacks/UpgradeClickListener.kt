/*
 * Logs the upgrade tap and starts buying the activity's yearlyProduct when it has one. The tapped
 * view stays unclickable for delayMillis.
 */
package app.callbacks

import android.view.View
import app.analytics.AnalyticsLogger
import app.analytics.iapPurchased
import app.analytics.settingUpgradeClick
import com.brinelin.vidLight.ui.activity.SettingActivity

class UpgradeClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val activity: SettingActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        view.isClickable = false
        AnalyticsLogger.settingUpgradeClick()
        // Without a yearlyProduct the tap only logs the click. Missing id and type become "unknown"
        // and 0.
        activity.yearlyProduct?.let { subProduct ->
            AnalyticsLogger.iapPurchased("SettingSubBanner", subProduct.productId ?: "unknown")
            activity?.purchaseItem(subProduct, subProduct.type ?: 0)
        }
        view.postDelayed(object : Runnable {
            override fun run() {
                view.isClickable = true
            }
        }, delayMillis)
    }
}
