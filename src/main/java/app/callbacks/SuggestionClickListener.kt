/*
 * Opens a chooser of email apps with a prefilled subject and an empty body, and logs the click.
 * The tapped view stays unclickable for delayMillis.
 */
package app.callbacks

import android.content.Intent
import android.net.Uri
import android.view.View
import app.analytics.AnalyticsLogger
import app.analytics.settingSuggestionClick
import com.brinelin.vidLight.ui.activity.SettingActivity

class SuggestionClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val activity: SettingActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        view.isClickable = false
        AnalyticsLogger.settingSuggestionClick()
        // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@support.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from VidLight Android")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "")
        activity.startActivity(Intent.createChooser(emailIntent, "Select an app for sending Email"))
        view.postDelayed(object : Runnable {
            override fun run() {
                view.isClickable = true
            }
        }, delayMillis)
    }

}
