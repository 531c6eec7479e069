/*
 * Opens the privacy policy page through any app that handles a VIEW intent for a web address. If
 * starting it throws, the exception is swallowed and nothing opens. Either way, the view stays
 * unclickable for delayMillis.
 */
package app.callbacks

import android.content.Intent
import android.net.Uri
import android.view.View
import com.brinelin.vidLight.ui.activity.GetVipActivity

class VipPrivacyPolicyClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val activity: GetVipActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        view.isClickable = false
        val uri = Uri.parse("https://docs.example/document/d/e/example-document-1/pub")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivity(intent)
        } catch (_: Exception) { }
        view.postDelayed(object : Runnable {
            override fun run() {
                view.isClickable = true
            }
        }, delayMillis)
    }
}
