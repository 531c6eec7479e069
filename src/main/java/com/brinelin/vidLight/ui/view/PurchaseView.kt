/*
 * Shows a purchase option: a background image, a price, a styled description and, when asked, a
 * two-line free-trial label. Callers fill it with updateContent and may keep the SKU it stands for
 * in skuBean. The selected state is passed on to the background image.
 */
package com.brinelin.vidLight.ui.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import app.media.AppUtils
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.VidLightSkuBean

class PurchaseView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : ConstraintLayout(context, attrs) {

    init {
        // Inflating with this as the root attaches the layout's views, so the findViewById calls
        // below find them.
        inflate(context, R.layout.layout_purchase_item, this)
    }

    /**
     * Holds whichever SKU a caller links to this card; the view only stores it and never reads it.
     */
    var skuBean: VidLightSkuBean? = null

    fun updateContent(
        @DrawableRes bgRes: Int,
        description: SpannableString,
        price: String?,
        priceColorRes: Int = R.color.app_main,
        priceTextSize: Int = SizeUtils.sp2px(14.0F),
        showFreeTrial: Boolean = false
    ) {
        findViewById<ImageView>(R.id.iv_bg).setImageResource(bgRes)
        findViewById<TextView>(R.id.tv_price).text = price
        findViewById<TextView>(R.id.tv_description).text = description
        // GONE rather than INVISIBLE, so a card without a trial leaves no empty space for the
        // label.
        findViewById<TextView>(R.id.tv_free_trial).visibility =
            if (showFreeTrial) View.VISIBLE else View.GONE
        if (showFreeTrial) {
            val freeTrial = resources.getString(R.string.free)
            val freeTermText = resources.getString(R.string.trial)
            // Two lines built from string resources: with a 4-character first line and a
            // 5-character second, the text is 10 characters long, the 28sp span covers 0–4 and the
            // 14sp span covers 4–10, newline included.
            val span = SpannableString(freeTrial + "\n" + freeTermText)
            span.setSpan(
                AbsoluteSizeSpan(SizeUtils.sp2px(28F)),
                0,
                freeTrial.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            span.setSpan(
                AbsoluteSizeSpan(SizeUtils.sp2px(14F)),
                freeTrial.length,
                freeTrial.length + freeTermText.length + 1,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            findViewById<TextView>(R.id.tv_free_trial).text = span
            findViewById<TextView>(R.id.tv_price).setTextColor(
                AppUtils.getColorCompat(
                    context.resources, priceColorRes
                )
            )
            findViewById<TextView>(R.id.tv_price).textSize = priceTextSize.toFloat()
        }
    }

    /**
     * Passing the state on lets a selector set as the background image show the card's selected
     * state.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        findViewById<ImageView>(R.id.iv_bg).isSelected = selected
    }

}
