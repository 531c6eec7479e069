/*
 * Click listener for the purchase button. It logs a ContinueButtonClick event with the entrance
 * and product name, starts buying the selected item, then makes the view unclickable for
 * delayMillis.
 */
package app.callbacks

import android.view.View
import app.analytics.AnalyticsLogger
import com.brinelin.vidLight.ui.activity.GetVipActivity

class VipContinueClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val activity: GetVipActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        view.isClickable = false
        val entrance = activity.entranceName
        // When no item is selected, the event records "unknown", and purchaseItem receives null
        // with type 0.
        val productName = activity.selectedSku?.productId ?: "unknown"
        AnalyticsLogger.logEvent(
            "ContinueButtonClick",
            hashMapOf<String, Any>("EntranceName" to entrance, "ProductName" to productName)
        )
        activity.purchaseItem(activity.selectedSku, activity.selectedSku?.type ?: 0)
        view.postDelayed(object : Runnable {
            override fun run() {
                view.isClickable = true
            }
        }, delayMillis)
    }
}
