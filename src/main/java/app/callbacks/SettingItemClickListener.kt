package app.callbacks

import android.view.View
import com.brinelin.vidLight.ui.activity.SettingActivity

/**
 * Passes the tap to restorePurchases and blocks further taps on view until delayMillis have
 * passed.
 */
class SettingItemClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val activity: SettingActivity,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.isClickable = false
        activity.restorePurchases()
        view.postDelayed(object : Runnable {
            override fun run() {
                view.isClickable = true
            }
        }, delayMillis)
    }

}
