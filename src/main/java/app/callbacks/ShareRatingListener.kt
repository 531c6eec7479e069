/*
 * Reacts to rating changes in the share dialog by switching the tv_submit button between an active
 * and an inactive look. The same four properties are set in both branches, so each change fully
 * overwrites the previous state.
 */
package app.callbacks

import android.graphics.Color
import android.view.View
import android.widget.TextView
import app.media.AppUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.ShareActivity
import per.wsj.library.AndRatingBar

class ShareRatingListener(
    private val activity: ShareActivity,
    private val dialogView: View
) : AndRatingBar.OnRatingChangeListener {
    override fun onRatingChanged(ratingBar: AndRatingBar?, rating: Float) {
        // Ratings of 4 or more enable the button, so 4.0 and 5.0 enable it and 3.5 disables it.
        if (rating >= 4) {
            dialogView.findViewById<TextView>(R.id.tv_submit).isSelected = true
            dialogView.findViewById<TextView>(R.id.tv_submit).setTextColor(Color.WHITE)
            dialogView.findViewById<TextView>(R.id.tv_submit).setShadowLayer(4f, 0f, 0f, AppUtils.getColorCompat(activity.resources, R.color.color_F1328F))
            dialogView.findViewById<TextView>(R.id.tv_submit).isEnabled = true
        } else {
            // Below the threshold, tv_submit is deselected, recoloured, loses its shadow and can
            // no longer be clicked.
            dialogView.findViewById<TextView>(R.id.tv_submit).isSelected = false
            dialogView.findViewById<TextView>(R.id.tv_submit).setTextColor(AppUtils.getColorCompat(activity.resources, R.color.color_100A0C10))
            dialogView.findViewById<TextView>(R.id.tv_submit).setShadowLayer(0f, 0f, 0f, R.color.white_20)
            dialogView.findViewById<TextView>(R.id.tv_submit).isEnabled = false
        }
    }
}
