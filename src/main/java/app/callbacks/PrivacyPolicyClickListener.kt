/*
 * On click, opens a fixed web document through an ACTION_VIEW intent, and blocks repeat clicks for
 * delayMs.
 */
package app.callbacks

import android.content.Intent
import android.net.Uri
import android.view.View
import com.brinelin.vidLight.ui.activity.SettingActivity

/** Opens the linked web document */
class PrivacyPolicyClickListener(
    private val view:View,
    private val delayMs:Long,
    private val activity:SettingActivity
):View.OnClickListener{
    override fun onClick(v:View){
        view.isClickable=false
        val intent=Intent(Intent.ACTION_VIEW,Uri.parse("https://docs.google.com/document/d/e/DOCUMENT_ID/pub"))
        try{
            // Any exception from starting the activity, such as no app able to view the link, is
            // swallowed. The click then does nothing visible, but the view is still re-enabled.
            activity.startActivity(intent)
        } catch(e:Exception){}
        view.postDelayed({view.isClickable=true},delayMs)
    }
}
