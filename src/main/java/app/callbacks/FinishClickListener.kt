/*
 * Finishes the settings activity on click and blocks further clicks on the given view for delayMs.
 */
package app.callbacks

import android.view.View
import com.brinelin.vidLight.ui.activity.SettingActivity

/** Closes the current activity */
class FinishClickListener(
    private val view:View,
    private val delayMs:Long,
    private val activity:SettingActivity
):View.OnClickListener{
    override fun onClick(v:View){
        // Clicks on the view are turned off before finishing and turned back on after delayMs
        // through the view's message queue, so a quick second tap in that window is ignored.
        view.isClickable=false
        activity.finish()
        view.postDelayed({view.isClickable=true},delayMs)
    }
}
