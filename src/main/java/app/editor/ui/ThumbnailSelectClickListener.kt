/*
 * Selects a thumbnail when its more button is tapped. It shows the blurred overlay and the delete
 * area, loads a blurred copy of the project image, moves the adapter's selection to this row and
 * logs the click.
 */
package app.editor.ui

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.brinelin.vidLight.R
import app.analytics.AnalyticsLogger
import app.analytics.projectEditButtonClick
import jp.wasabeef.glide.transformations.BlurTransformation

class ThumbnailSelectClickListener(
    private val itemView: View,
    private val holder: VideoThumbnailAdapter.VideoThumbnailViewHolder,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // These three views match what bind sets for the selected row.
        itemView.findViewById<ImageView>(R.id.iv_blur).visibility = View.VISIBLE
        itemView.findViewById<ConstraintLayout>(R.id.cl_delete).visibility = View.VISIBLE
        itemView.findViewById<ImageView>(R.id.iv_more).visibility = View.GONE
        // Uses position - 1 because adapter position 0 has no entry in projectPaths. The position is
        // the one captured at bind.
        Glide.with(itemView).load(holder.adapter.projectPaths[position - 1])
            .dontAnimate()
            .transform(BlurTransformation(SizeUtils.dp2px(4f)))
            .override(
                itemView.findViewById<ImageView>(R.id.iv_blur).width,
                itemView.findViewById<ImageView>(R.id.iv_blur).height
            )
            .into(itemView.findViewById<ImageView>(R.id.iv_blur))
        // Refresh the previously selected item, then move the selection here
        holder.adapter.apply { notifyItemChanged(selectedPosition) }.selectedPosition = position
        itemView.isSelected = true
        AnalyticsLogger.projectEditButtonClick()
    }

}
