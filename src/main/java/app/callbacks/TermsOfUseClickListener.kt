/*
 * Opens the terms-of-use document through ACTION_VIEW, usually in a browser, and keeps the tapped
 * view unclickable for delayMillis.
 */
package app.callbacks

import android.content.Intent
import android.net.Uri
import android.view.View
import com.brinelin.vidLight.ui.activity.SettingActivity

class TermsOfUseClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val activity: SettingActivity,
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        view.isClickable = false
        val uri = Uri.parse("https://docs.google.com/document/d/e/DOCUMENT_ID/pub")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivity(intent)
        } catch (ignored: Exception) {
        }
        view.postDelayed(object : Runnable {
            override fun run() {
                view.isClickable = true
            }
        }, delayMillis)
    }

}
