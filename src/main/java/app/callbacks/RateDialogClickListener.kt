/*
 * Opens a full-width rating dialog from the settings screen and logs the click. The rating bar,
 * close icon and submit text each get a listener that holds the dialog or the activity. The tapped
 * view stays unclickable for delayMillis so repeated taps can't stack dialogs.
 */
package app.callbacks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.analytics.AnalyticsLogger
import app.analytics.settingRateClick
import app.media.DismissDialogListener
import app.media.RateAppClickListener
import app.media.RatingChangeListener
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.SettingActivity
import per.wsj.library.AndRatingBar

class RateDialogClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val activity: SettingActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        view.isClickable = false
        AnalyticsLogger.settingRateClick()
        // The layout is inflated with no parent because the dialog window hosts it.
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_rate, null)
        val show = AlertDialog.Builder(activity).setView(dialogView).create()
        dialogView.findViewById<AndRatingBar>(R.id.rating_bar).setOnRatingChangeListener(RatingChangeListener(dialogView, activity))
        dialogView.findViewById<ImageView>(R.id.iv_close).setOnClickListener(DismissDialogListener(show))
        dialogView.findViewById<TextView>(R.id.tv_submit).setOnClickListener(RateAppClickListener(activity, show))
        // Back presses and outside taps don't close the dialog, so closing is left to the
        // listeners wired above.
        show.setCancelable(false)
        show.setCanceledOnTouchOutside(false)
        // Zero decor padding, a transparent window background and MATCH_PARENT width let the
        // layout's own background span the screen width. The attributes are assigned back so the
        // window applies the new width.
        show.window?.decorView?.setPadding(0, 0, 0, 0)
        show.window?.setBackgroundDrawableResource(R.color.transparent)
        val attr = show.window?.attributes
        attr?.width = ViewGroup.LayoutParams.MATCH_PARENT
        show.window?.attributes = attr
        show.show()
        // Clicks come back after delayMillis whether or not the dialog is still open.
        view.postDelayed(object : Runnable {
            override fun run() {
                view.isClickable = true
            }
        }, delayMillis)
    }

}
