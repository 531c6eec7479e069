/*
 * Handles taps on a filter row. It sends non-VIP users to GetVipActivity for VIP filters and
 * otherwise changes the adapter's selection.
 */
package app.editor.ui

import android.view.View
import android.widget.ImageView
import app.media.PreferenceStoreImpl
import app.media.isVip
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.FilterModel
import com.brinelin.vidLight.ui.activity.GetVipActivity

class FilterClickListener(
    private val view: View,
    private val holder: FilterAdapter.FilterViewHolder,
    private val filter: FilterModel
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Locked filters stop here, so selection and the callback are left unchanged.
        if (filter.isVip && !PreferenceStoreImpl.isVip) {
            GetVipActivity.launch(view.context, "filter")
            return
        }
        // Tapping the row that is already selected does nothing.
        if (holder.adapter.selectedPosition != holder.layoutPosition) {
            view.findViewById<ImageView>(R.id.iv_bg).isSelected = true
            // The callback gets the old position before it is overwritten. For example, with row 0
            // selected, tapping row 3 calls back with (name, 0) and then stores 3.
            holder.adapter.onFilterClick?.invoke(filter.name, holder.adapter.selectedPosition)
            holder.adapter.selectedPosition = holder.layoutPosition
        }
    }
}
