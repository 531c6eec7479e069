package app.callbacks

import android.view.View
import androidx.constraintlayout.widget.Group
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.MainActivity

/**
 * Only b does anything. It hides the watermark and turns ads off. The other callbacks are no-ops.
 */
class WatermarkAdListener(private val parent: MainActivity) : c.p.a.e {
    override fun a() {}

    override fun b(value: String) {
        parent.findViewById<Group>(R.id.group_watermark).visibility = View.GONE
        parent.adsEnabled = false
    }

    override fun c(value: String) {}

    override fun onAdLoaded() {}
}
