/*
 * Forces the sticker duration container to measure and redraw again and scrolls its content back
 * to the origin. It is shaped as a Runnable so it can be posted, and it looks the view up again on
 * each call.
 */
package app.callbacks

import android.widget.LinearLayout
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.MainActivity

class LayoutRefreshRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.findViewById<LinearLayout>(R.id.ll_sticker_duration_container).requestLayout()
        activity.findViewById<LinearLayout>(R.id.ll_sticker_duration_container).invalidate()
        activity.findViewById<LinearLayout>(R.id.ll_sticker_duration_container).scrollTo(0, 0)
    }

}
