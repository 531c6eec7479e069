package app.callbacks

import android.view.View
import androidx.constraintlayout.widget.Group
import app.ads.AdShowCallback
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.MainActivity

/**
 * Only onUserRewarded does anything. It hides the watermark and turns ads off. The other callbacks
 * are no-ops.
 */
class WatermarkAdListener(private val parent: MainActivity) : AdShowCallback {
    override fun onAdHidden() {}

    override fun onUserRewarded(rewardType: String) {
        parent.findViewById<Group>(R.id.group_watermark).visibility = View.GONE
        parent.adsEnabled = false
    }

    override fun onAdFailed(errorMsg: String) {}

    override fun onAdLoaded() {}
}
