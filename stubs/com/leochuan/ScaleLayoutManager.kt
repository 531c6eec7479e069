// Stand-in for com.leochuan.ScaleLayoutManager (viewpagerlayoutmanager, not served): a one-row (or one-column) carousel whose items shrink and fade with their distance from the centre.
package com.leochuan

import android.content.Context
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Items are laid out itemSpace apart and scrolled by an offset: item i sits in the centre when the
 * offset is i times the item pitch. An item one pitch or more from the centre is drawn at minScale
 * and minAlpha, nearer ones in between. At most maxVisibleItemCount items around the centre are
 * laid out. distanceToBottom, when set, puts the items that far above the bottom edge (or left of
 * the right edge when vertical) instead of centring them across the scroll direction.
 */
class ScaleLayoutManager(builder: Builder) : RecyclerView.LayoutManager(),
    RecyclerView.SmoothScroller.ScrollVectorProvider {

    private val context = builder.context
    private val itemSpace = builder.itemSpace
    private val minScale = builder.minScale
    private val minAlpha = builder.minAlpha
    private val maxVisibleItemCount = builder.maxVisibleItemCount
    private val orientation = builder.orientation
    private val distanceToBottom = builder.distanceToBottom

    private var enableBringCenterToFront = false
    private var offset = 0
    private var itemWidth = 0
    private var itemHeight = 0
    private var pendingPosition = RecyclerView.NO_POSITION

    /**
     * Draws the centre item over its neighbours.
     */
    fun setEnableBringCenterToFront(enable: Boolean) {
        assertNotInLayoutOrScroll(null)
        if (enableBringCenterToFront == enable) return
        enableBringCenterToFront = enable
        requestLayout()
    }

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )

    override fun canScrollHorizontally() = orientation == HORIZONTAL

    override fun canScrollVertically() = orientation == VERTICAL

    private fun pitch() = (if (orientation == HORIZONTAL) itemWidth else itemHeight) + itemSpace

    private fun maxOffset() = (itemCount - 1).coerceAtLeast(0) * pitch()

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (state.itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            offset = 0
            return
        }
        if (itemWidth == 0 || itemHeight == 0) {
            // Every item is taken to be as large as the first one.
            val first = recycler.getViewForPosition(0)
            measureChildWithMargins(first, 0, 0)
            itemWidth = getDecoratedMeasuredWidth(first)
            itemHeight = getDecoratedMeasuredHeight(first)
            recycler.recycleView(first)
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            offset = pendingPosition * pitch()
            pendingPosition = RecyclerView.NO_POSITION
        }
        offset = offset.coerceIn(0, maxOffset())
        fill(recycler)
    }

    private fun fill(recycler: RecyclerView.Recycler) {
        detachAndScrapAttachedViews(recycler)
        val pitch = pitch()
        if (pitch <= 0) return
        val center = (offset.toFloat() / pitch).roundToInt()
        val half = maxVisibleItemCount / 2
        val first = (center - half).coerceAtLeast(0)
        val last = min(center + half, itemCount - 1)
        var positions = (first..last).toList()
        if (enableBringCenterToFront) {
            // Views added later are drawn on top, so the nearest item goes last.
            positions = positions.sortedByDescending { abs(it * pitch - offset) }
        }
        for (position in positions) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val distance = position * pitch - offset
            val left: Int
            val top: Int
            if (orientation == HORIZONTAL) {
                left = (width - itemWidth) / 2 + distance
                top = if (distanceToBottom == INVALID_SIZE) (height - itemHeight) / 2
                else height - distanceToBottom - itemHeight
            } else {
                top = (height - itemHeight) / 2 + distance
                left = if (distanceToBottom == INVALID_SIZE) (width - itemWidth) / 2
                else width - distanceToBottom - itemWidth
            }
            layoutDecoratedWithMargins(view, left, top, left + itemWidth, top + itemHeight)
            applyScale(view, min(1f, abs(distance).toFloat() / pitch))
        }
        // Views scrapped above and not laid out again are no longer on screen.
        recycler.scrapList.toList().forEach { recycler.recycleView(it.itemView) }
    }

    private fun applyScale(view: View, fraction: Float) {
        val scale = 1f - (1f - minScale) * fraction
        view.scaleX = scale
        view.scaleY = scale
        view.alpha = 1f - (1f - minAlpha) * fraction
    }

    override fun scrollHorizontallyBy(
        dx: Int,
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State
    ): Int = scrollBy(dx, recycler)

    override fun scrollVerticallyBy(
        dy: Int,
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State
    ): Int = scrollBy(dy, recycler)

    private fun scrollBy(delta: Int, recycler: RecyclerView.Recycler): Int {
        if (childCount == 0 || delta == 0) return 0
        val newOffset = (offset + delta).coerceIn(0, maxOffset())
        val consumed = newOffset - offset
        offset = newOffset
        fill(recycler)
        return consumed
    }

    override fun scrollToPosition(position: Int) {
        pendingPosition = position
        requestLayout()
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        val scroller = LinearSmoothScroller(recyclerView.context)
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
        if (childCount == 0) return null
        val direction = if (targetPosition * pitch() < offset) -1f else 1f
        return if (orientation == HORIZONTAL) PointF(direction, 0f) else PointF(0f, direction)
    }

    class Builder(val context: Context, val itemSpace: Int) {
        var minScale = 0.8f
            private set
        var minAlpha = 1f
            private set
        var maxVisibleItemCount = 5
            private set
        var orientation = HORIZONTAL
            private set
        var distanceToBottom = INVALID_SIZE
            private set

        fun setMinScale(minScale: Float) = apply { this.minScale = minScale }

        fun setMinAlpha(minAlpha: Float) = apply { this.minAlpha = minAlpha }

        fun setMaxVisibleItemCount(count: Int) = apply { maxVisibleItemCount = count }

        fun setOrientation(orientation: Int) = apply { this.orientation = orientation }

        fun setDistanceToBottom(distance: Int) = apply { distanceToBottom = distance }

        fun build() = ScaleLayoutManager(this)
    }

    companion object {
        const val HORIZONTAL = RecyclerView.HORIZONTAL
        const val VERTICAL = RecyclerView.VERTICAL
        const val INVALID_SIZE = Int.MIN_VALUE
    }
}
