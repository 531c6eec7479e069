/*
 * Click listener that starts restoring purchases, then makes the view it was built with
 * unclickable for delayMillis. Repeated taps in that window do nothing.
 */
package app.callbacks

import android.view.View
import com.brinelin.vidLight.ui.activity.GetVipActivity

class GetVipClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val activity: GetVipActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        view.isClickable = false
        activity.restorePurchases()
        view.postDelayed(object : Runnable {
            override fun run() {
                view.isClickable = true
            }
        }, delayMillis)
    }
}
