/*
 * Opens the system share chooser with the share_tips text and logs the click. The tapped view
 * stays unclickable for delayMillis.
 */
package app.callbacks

import android.content.Intent
import android.view.View
import app.analytics.AnalyticsLogger
import app.analytics.settingShareClick
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.SettingActivity

class ShareClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val activity: SettingActivity,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        view.isClickable = false
        AnalyticsLogger.settingShareClick()
        val str = activity.getString(R.string.share_tips)
        val packageName = "more"
        if (activity != null) {
            try {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/*"
                // A package other than "more" limits the share to that app.
                if (packageName != "more") {
                    intent.setPackage(packageName)
                }
                intent.putExtra(Intent.EXTRA_TEXT, str)
                // Request code 1 marks this share when the result comes back to the activity.
                activity.startActivityForResult(
                    Intent.createChooser(
                        intent,
                        "share to"
                    ), 1
                )
            } catch (ignored: Exception) {
            }
        }
        view.postDelayed(object : Runnable {
            override fun run() {
                view.isClickable = true
            }
        }, delayMillis)
    }

}
