/*
 * Updates the rating dialog's submit button each time the star rating changes. A rating of four or
 * more makes it selected, enabled, white and glowing. Any lower rating sets it back to unselected
 * and disabled with muted text.
 */
package app.media

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.brinelin.vidLight.R
import per.wsj.library.AndRatingBar

class RatingChangeListener(private val dialogView: View, private val context: Context) : AndRatingBar.OnRatingChangeListener {
    override fun onRatingChanged(ratingBar: AndRatingBar?, rating: Float) {
        // The threshold is inclusive, so 4.0 enables submit and 3.5 leaves it disabled.
        if (rating >= 4) {
            dialogView.findViewById<TextView>(R.id.tv_submit).isSelected = true
            dialogView.findViewById<TextView>(R.id.tv_submit).setTextColor(Color.WHITE)
            // A 4-pixel shadow with no offset, with its colour taken from a resource, gives the
            // glow.
            dialogView.findViewById<TextView>(R.id.tv_submit).setShadowLayer(4f, 0f, 0f, context.resources.getColorCompat(R.color.color_F1328F))
            dialogView.findViewById<TextView>(R.id.tv_submit).isEnabled = true
        } else {
            dialogView.findViewById<TextView>(R.id.tv_submit).isSelected = false
            dialogView.findViewById<TextView>(R.id.tv_submit).setTextColor(context.resources.getColorCompat(R.color.color_100A0C10))
            dialogView.findViewById<TextView>(R.id.tv_submit).setShadowLayer(0f, 0f, 0f, R.color.white_20)
            dialogView.findViewById<TextView>(R.id.tv_submit).isEnabled = false
        }
    }
}
