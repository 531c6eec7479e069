/*
 * Draws a horizontal timeline of sticker tracks and lets the user select one track and drag its
 * start or end. A range is mapped to pixels as trackWidth × units / layer. trackWidth is the
 * canvas width minus one handleHeight slot on each side. dispatchDraw stores that width in each
 * track's scale, and the touch code reuses scale to map x back to units, so touches map correctly
 * only after a draw. addStickerDuration inserts tracks in timeline order, and the neighbour
 * lookups used while dragging depend on that order. The selected track also gets keyframe marks,
 * thumbs and an outline drawn over the others.
 */
package app.edit.panel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import app.media.AppUtils
import app.media.contextOf
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.R

class TimelineStickerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private var draggingStart = false
    private var draggingEnd = false
    /**
     * This is the shortest track length, in timeline units, that start and end drags allow. A drag
     * that would make the track shorter snaps it to exactly this length.
     */
    private var edgeThreshold = 300

    /**
     * Tracks are kept in timeline order. Drag clamping reads the previous and next tracks from
     * this list by index.
     */
    val stickerDurations = ArrayList<StickerTrack>()
    /**
     * Timeline end in units. It bounds insertion and dragging the last track's end.
     */
    var totalLength = 0

    private val keyframeWidth = resources.getDimensionPixelSize(R.dimen.keyframe_width)
    private val keyframeHeight = resources.getDimensionPixelSize(R.dimen.keyframe_height)
    private val leftThumb =
        ContextCompat.getDrawable(context, R.drawable.ic_left_thumb)!!.toBitmap()
    private val rightThumb =
        ContextCompat.getDrawable(context, R.drawable.ic_right_thumb)!!.toBitmap()
    /**
     * The keyframe marks are turned into bitmaps once, at the keyframe dimen size. The selected
     * track's selectedIndex decides which bitmap each position gets.
     */
    private val selectedKeyframe = ContextCompat.getDrawable(
        context, R.drawable.ic_keyframe_sign_selected
    )!!
        .toBitmap(keyframeWidth, keyframeHeight)
    private val keyframe = ContextCompat.getDrawable(
        context, R.drawable.ic_keyframe_sign_unselected
    )!!
        .toBitmap(keyframeWidth, keyframeHeight)
    val sidePadding =
        contextOf().resources.getDimensionPixelSize(R.dimen.thumb_side_padding)

    private val fillPaint = Paint()
    private val strokePaint = Paint()
    private val bitmapPaint = Paint()
    private val textPaint = Paint()

    /**
     * The setter only redraws. The code paths here that change the selection call
     * changeCurrentHandlingStickerListener themselves.
     */
    var currentHandlingSticker: StickerTrack? = null
        set(value) {
            field = value
            invalidate()
        }
    var changeCurrentHandlingStickerListener: (() -> Unit)? = null

    /**
     * Called on every ACTION_DOWN, after the handle hit tests.
     */
    var pausePlayInvoke: (() -> Unit)? = null

    init {
        fillPaint.color = AppUtils.getColorCompat(context.resources, R.color.brand_color)
        fillPaint.style = Paint.Style.FILL
        fillPaint.isDither = true
        fillPaint.isAntiAlias = true
        strokePaint.color = AppUtils.getColorCompat(context.resources, R.color.text_primary_color)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 4f
        strokePaint.isDither = true
        strokePaint.isAntiAlias = true
        bitmapPaint.isDither = true
        bitmapPaint.isAntiAlias = true
        // Because the view is clickable, the base onTouchEvent returns true for ACTION_DOWN, so
        // this view keeps receiving MOVE and UP events.
        isClickable = true
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        isMotionEventSplittingEnabled = false

        textPaint.isAntiAlias = true
        textPaint.color = AppUtils.getColorCompat(context.resources, R.color.text_primary_color)
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = SizeUtils.dp2px(15f).toFloat()
    }

    /**
     * Returns the end of the track just before the selection. It returns 0 when nothing is
     * selected or the selection is first. This value is the lowest start a start drag can reach.
     */
    private fun getLastStickerDurationRangeLast(): Int {
        currentHandlingSticker?.let {
            val indexOf = stickerDurations.indexOf(it)
            return stickerDurations.getOrNull(indexOf - 1)?.range?.last ?: 0
        }
        return 0
    }

    /**
     * Returns the start of the track after the selection. It returns totalLength when nothing is
     * selected or the selection is last. If the selection is not in the list, indexOf gives -1 and
     * the first track's start is returned.
     */
    private fun getNextStickerDurationRangeFist(): Int {
        currentHandlingSticker?.let {
            val indexOf = stickerDurations.indexOf(it)
            return stickerDurations.getOrNull(indexOf + 1)?.range?.first ?: totalLength
        }
        return totalLength
    }

    /**
     * Inserts the track into the first gap that holds it and returns its index, or returns -1 and
     * leaves the list unchanged. The new range may start at the previous track's last but must end
     * strictly before the next track's first. Example with totalLength 1000 and one track
     * 100..200: 300..400 matches at i 1 and goes after that track, while 10..50 matches at i 0 and
     * goes before it. An empty list takes any range at index 0.
     */
    fun addStickerDuration(stickerDuration: StickerTrack): Int {
        var index = -1
        if (stickerDurations.size == 0) {
            index = 0
        } else {
            // sentinel entries before the start and after the end of the timeline
            val list = ArrayList<StickerTrack>()
            // The leading entry sits at position 0, so a match at i means inserting at index i of
            // stickerDurations, right after real track i - 1.
            list.add(StickerTrack(IntRange(-1, 0), 0, ""))
            list.addAll(stickerDurations)
            list.add(StickerTrack(IntRange(totalLength + 1, totalLength + 2), 0, ""))
            val size = list.size
            for (i in list.indices) {
                val track = list[i]
                val end = if (i == size - 1) {
                    totalLength
                } else {
                    list[i + 1].range.first
                }
                if (track.range.last <= stickerDuration.range.first && stickerDuration.range.last < end) {
                    index = i
                    break
                }
            }
        }
        if (index != -1) {
            // The listener runs before the add, so it sees the new selection while the list does
            // not yet contain it.
            currentHandlingSticker = stickerDuration
            changeCurrentHandlingStickerListener?.invoke()
            stickerDurations.add(index, stickerDuration)
        }
        invalidate()
        return index
    }

    @SuppressLint("CanvasSize")
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)

        canvas ?: return

        stickerDurations.forEach { trackSticker ->
            fillPaint.color = if (trackSticker == currentHandlingSticker) {
                AppUtils.getColorCompat(context.resources, R.color.text_primary_white_color)
            } else {
                AppUtils.getColorCompat(context.resources, R.color.btn_normal_color)
            }
            val isHandling = trackSticker == currentHandlingSticker
            canvas.save()
            run {
                // Each track is laid out over the canvas width minus a handleHeight slot on each
                // side. That width is saved as scale for the icon pass, the overlay and touch
                // mapping. Example: width 1000, handleHeight 50, range 900..1800 and layer 9000
                // give trackWidth 900, start 90, width 90 and left 140.
                val trackWidth = canvas.width - trackSticker.handleHeight * 2
                trackSticker.scale = trackWidth
                val range = trackSticker.range
                val layer = trackSticker.layer
                val end = trackWidth * (range.last - range.first) / layer
                val start = trackWidth * range.first / layer

                val left = trackSticker.handleHeight + start.toFloat()
                canvas.translate(left, 0f)
                // The selected track gets only a plain full-height rectangle here. Its outline and
                // thumbs come later in the overlay pass.
                if (isHandling) {
                    canvas.drawRect(0F, 0F, end.toFloat(), canvas.height.toFloat(), fillPaint)
                    canvas.restore()
                } else {
                    // An unselected track gets a filled rounded rect inset by strokeWidth, then a
                    // white stroke over it. fillPaint's style and colour are put back afterwards
                    // because the next track reuses the same paint.
                    canvas.drawRoundRect(
                        trackSticker.strokeWidth,
                        trackSticker.strokeWidth,
                        end.toFloat() - trackSticker.strokeWidth / 2,
                        canvas.height - trackSticker.strokeWidth,
                        trackSticker.padding,
                        trackSticker.padding,
                        fillPaint
                    )
                    val color = fillPaint.color
                    fillPaint.color = Color.WHITE
                    fillPaint.style = Paint.Style.STROKE
                    fillPaint.strokeWidth = trackSticker.strokeWidth
                    canvas.drawRoundRect(
                        trackSticker.strokeWidth / 2,
                        trackSticker.strokeWidth / 2,
                        end.toFloat(),
                        canvas.height - trackSticker.strokeWidth,
                        trackSticker.padding,
                        trackSticker.padding,
                        fillPaint
                    )
                    fillPaint.style = Paint.Style.FILL
                    fillPaint.color = color

                    canvas.restore()
                }
            }
            canvas.save()
            run {
                val range = trackSticker.range
                val layer = trackSticker.layer
                // The icon starts 2dp inside the track's left edge and is vertically centred. It
                // is clipped to end 4dp before the track's right edge, so a wide icon is cut at
                // the track's end.
                val paddingStart = SizeUtils.dp2px(2f) + trackSticker.handleHeight
                val left = (range.first * trackSticker.scale).toFloat() / layer
                val translateStart = paddingStart + left
                val trackStickerIcon = trackSticker.icon
                if (trackStickerIcon != null) {
                    val top = (canvas.height - trackStickerIcon.height).toFloat() / 2
                    canvas.clipRect(
                        left.toInt() + paddingStart,
                        0,
                        ((range.last * trackSticker.scale).toFloat() / layer - SizeUtils.dp2px(4f))
                            .toInt() + paddingStart,
                        canvas.height
                    )
                    canvas.drawBitmap(
                        trackStickerIcon,
                        Rect(0, 0, trackStickerIcon.width, trackStickerIcon.height),
                        RectF(
                            translateStart,
                            top,
                            translateStart + trackStickerIcon.width,
                            top + trackStickerIcon.height
                        ),
                        bitmapPaint
                    )
                }
                canvas.restore()
            }
            canvas.save()
            SizeUtils.dp2px(4f)
            canvas.restore()

        }
        // The selected track is drawn again on top: first its keyframe marks, then its thumbs and
        // outline. This pass uses the scale stored in the loop above.
        currentHandlingSticker?.let { handle ->
            canvas.save()
            run {
                val handleHeight = handle.handleHeight
                val range = handle.range
                val start = handle.range.first
                val scale = handle.scale
                val layer = handle.layer
                val end = (range.last * scale / layer).toInt()
                val offset = (canvas.height - handle.thumbHeight) / 2F

                // Keyframe marks are clipped to the track's pixel span. Positions are pixel
                // offsets from the start of the track area, shifted by handleHeight just like the
                // track.
                canvas.clipRect(
                    (start * scale / layer).toInt() + handleHeight, 0, end + handleHeight, canvas.height
                )
                handle.positions.forEachIndexed { index, position ->
                    canvas.drawBitmap(
                        if (handle.selectedIndex == index) selectedKeyframe else keyframe,
                        Rect(0, 0, handle.thumbWidth, handle.thumbHeight),
                        RectF(
                            position + handleHeight,
                            offset,
                            position + handle.thumbWidth + handleHeight,
                            canvas.height - offset
                        ),
                        bitmapPaint
                    )
                }
            }
            canvas.restore()
            canvas.save()
            run {
                val range = handle.range
                val start = handle.range.first
                val end = (range.last - range.first) * handle.scale / handle.layer
                // anchorX is stored on the track and used as the top y that vertically centres a
                // handleWidth-tall thumb in the view.
                handle.anchorX = (canvas.height - handle.handleWidth) / 2f

                // After this translate, x 0 is the track's left edge. The left thumb fills the
                // handleHeight slot before it and the right thumb fills the slot after end,
                // matching the touch hit zones.
                canvas.translate(
                    start * handle.scale / handle.layer.toFloat() + handle.handleHeight, 0f
                )
                if (handle.active) {
                    canvas.drawBitmap(
                        leftThumb,
                        Rect(0, 0, leftThumb.width, leftThumb.height),
                        RectF(
                            -handle.handleHeight.toFloat(),
                            handle.anchorX,
                            0f,
                            handle.anchorX + handle.handleWidth
                        ),
                        bitmapPaint
                    )
                    canvas.drawBitmap(
                        rightThumb,
                        Rect(0, 0, rightThumb.width, rightThumb.height),
                        RectF(
                            end - 1f,
                            handle.anchorX,
                            end + handle.handleHeight.toFloat(),
                            handle.anchorX + handle.handleWidth
                        ),
                        bitmapPaint
                    )
                }
                // The outline is drawn whether or not the track is active. It is inset 2px at the
                // top and 2.5px at the bottom.
                canvas.drawRect(
                    0F,
                    2F,
                    end - 1f,
                    canvas.height - 2.5F,
                    strokePaint
                )
                canvas.restore()
            }
        }

    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // a second pointer going down is not handled here
        if (event?.action == MotionEvent.ACTION_POINTER_2_DOWN) {
            return false
        }
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x.toInt()
                // The start handle's hit zone runs handleHeight pixels from the track start's x,
                // which is where the left thumb is drawn. A hit there sets draggingStart.
                val onStartHandle = currentHandlingSticker?.let { handle ->
                    val start = (handle.range.first * handle.scale).toFloat() / handle.layer
                    val end = start + handle.handleHeight
                    IntRange(start.toInt(), end.toInt()).contains(x)
                } ?: false
                if (onStartHandle) {
                    draggingStart = true
                    // Stops ancestors from intercepting, so the rest of the gesture reaches this
                    // view while a handle is dragged.
                    requestDisallowInterceptTouchEvent(true)
                } else {
                    currentHandlingSticker?.let { handle ->
                        val range = handle.range
                        val scale = handle.scale
                        val layer = handle.layer

                        // The end hit zone starts at the track's right edge in view coordinates
                        // (start px + width px + handleHeight) and spans handleHeight, which is
                        // where the right thumb is drawn. The start zone is tested first, so it
                        // wins where the two zones overlap.
                        val i =
                            (range.first * scale / layer + (range.last - range.first) * scale / layer + handle.handleHeight)
                        val end = i + handle.handleHeight
                        if (IntRange(i.toInt(), end.toInt()).contains(x)) {
                            draggingEnd = true
                            requestDisallowInterceptTouchEvent(true)
                        } else {
                            // A touch away from both handles lets ancestors intercept again.
                            requestDisallowInterceptTouchEvent(false)
                        }
                    } ?: requestDisallowInterceptTouchEvent(false)
                }
                pausePlayInvoke?.invoke()
            }
            MotionEvent.ACTION_UP -> {
                // UP ends any drag and reselects. x is mapped to units as in the drags, and the
                // first track whose range contains it is selected. If no track contains it, the
                // selection stays and the listener is not called.
                draggingStart = false
                draggingEnd = false
                val x = event!!.x
                currentHandlingSticker =
                    stickerDurations.firstOrNull {
                        it.range.contains(
                            ((x.toInt() - it.handleHeight).toFloat() / it.scale * it.layer).toInt()
                        )
                    } ?: return super.onTouchEvent(event)
                changeCurrentHandlingStickerListener?.invoke()
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                if (draggingStart) {
                    currentHandlingSticker?.apply {
                        // x is mapped back to timeline units as drawn, past the left handle
                        // slot and by scale: with handleHeight 50, scale 900 and layer 9000, x 140
                        // gives 900. The start stays at least edgeThreshold before the end and not
                        // before the previous track's end.
                        val progress = ((event.x - handleHeight) / scale * layer).toInt()
                        val last = this.range.last
                        if (progress >= last - edgeThreshold) {
                            setRange(IntRange(last - edgeThreshold, last))
                            invalidate()
                        } else if (progress <= getLastStickerDurationRangeLast()) {
                            setRange(IntRange(getLastStickerDurationRangeLast(), last))
                            invalidate()
                        } else {
                            setRange(IntRange(progress, this.range.last))
                            invalidate()
                        }
                    } ?: return super.onTouchEvent(event)
                } else if (draggingEnd) {
                    currentHandlingSticker?.apply {
                        val progress = ((event.x - handleHeight) / scale * layer).toInt()
                        val first = this.range.first
                        // The end stays at least edgeThreshold after the start and at most at the
                        // next track's start, which it may touch. For example, with start 900 and
                        // edgeThreshold 300, progress 1000 snaps the range to 900..1200.
                        if (progress <= first + edgeThreshold) {
                            setRange(
                                IntRange(
                                    this.range.first,
                                    this.range.first + edgeThreshold,
                                )
                            )
                            invalidate()
                        } else if (progress >= getNextStickerDurationRangeFist()) {
                            setRange(
                                IntRange(
                                    this.range.first,
                                    getNextStickerDurationRangeFist(),
                                )
                            )
                            invalidate()
                        } else {
                            setRange(
                                IntRange(
                                    this.range.first,
                                    progress,
                                )
                            )
                            invalidate()
                        }
                    } ?: return super.onTouchEvent(event)
                }
            }
        }
        // Every case except the second-pointer one ends in the base handler, which returns true
        // for this clickable view.
        return super.onTouchEvent(event)
    }
}
