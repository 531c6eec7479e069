/*
 * Handles a tap on a material row. A tap on the row that is already selected toggles the frame
 * animation of the selection indicator. A tap on any other row moves the adapter's selection here,
 * refreshes the old row, starts the animation and loads a blurred cover. That work happens only
 * while the adapter's enabled flag is on, but the onMaterialSelected callback runs after either
 * branch. The row is made non-clickable at the start and made clickable again by a delayed post,
 * so taps inside that window are not handled.
 */
package app.editor.ui

import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.VideoMaterialInfo
import jp.wasabeef.glide.transformations.BlurTransformation

class MaterialItemClickListener(
    private val itemView: View,
    private val delayMillis: Long,
    private val contentView: View,
    private val holder: MaterialAdapter.MaterialViewHolder,
    private val material: VideoMaterialInfo,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Block repeated clicks until the delay has passed
        itemView.isClickable = false
        holder.adapter.apply {
            if (enabled) {
                // selectedPosition is the selection shared through the adapter, and comparing it
                // with the position captured at bind decides between toggling and moving the
                // selection.
                if (position == selectedPosition) {
                    // Clicking the selected item toggles its animation
                    contentView.findViewById<ImageView>(R.id.iv_selected).isSelected =
                        if (contentView.findViewById<ImageView>(R.id.iv_selected).isSelected) {
                            (contentView.findViewById<ImageView>(R.id.iv_selected).background as AnimationDrawable).stop()
                            false
                        } else {
                            (contentView.findViewById<ImageView>(R.id.iv_selected).background as AnimationDrawable).start()
                            true
                        }

                } else {
                    // NO_POSITION (-1) means nothing was selected yet, so there is no old row to
                    // refresh.
                    if (selectedPosition != RecyclerView.NO_POSITION) {
                        notifyItemChanged(selectedPosition)
                    }
                    (contentView.findViewById<ImageView>(R.id.iv_selected).background as AnimationDrawable).start()
                    contentView.findViewById<ImageView>(R.id.iv_selected).isSelected = true
                    contentView.findViewById<ImageView>(R.id.iv_selected).visibility = View.VISIBLE
                    holder.adapter.selectedPosition = position
                    Glide.with(holder.itemView).load(material.uri)
                        .transform(BlurTransformation(SizeUtils.dp2px(4f)))
                        .override(
                            contentView.findViewById<ImageView>(R.id.iv_clover).width,
                            contentView.findViewById<ImageView>(R.id.iv_clover).height
                        )
                        .into(contentView.findViewById<ImageView>(R.id.iv_clover))
                }
            }
        }?.onMaterialSelected?.invoke(
            material
        )
        // With delayMillis 500, a second tap 200 ms after the first finds the view non-clickable.
        itemView.postDelayed({ itemView.isClickable = true }, delayMillis)
    }
}
