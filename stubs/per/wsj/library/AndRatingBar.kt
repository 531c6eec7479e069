// Stand-in for per.wsj.library.AndRatingBar (AndRatingBar, not served): the platform RatingBar draws the stars and takes the touches; this adds the library's rating listener.
package per.wsj.library

import android.content.Context
import android.util.AttributeSet
import android.widget.RatingBar

open class AndRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.ratingBarStyle
) : RatingBar(context, attrs, defStyleAttr) {

    interface OnRatingChangeListener {
        fun onRatingChanged(ratingBar: AndRatingBar?, rating: Float)
    }

    fun setOnRatingChangeListener(listener: OnRatingChangeListener?) {
        onRatingBarChangeListener = if (listener == null) null else OnRatingBarChangeListener { _, rating, _ ->
            listener.onRatingChanged(this, rating)
        }
    }
}
