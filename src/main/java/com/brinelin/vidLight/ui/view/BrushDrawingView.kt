/*
 * A touch canvas that records each finger stroke as a Path, samples it into dense points, and on
 * finger-up reduces those points to normalized key points marking window starts and sharp turns.
 * DOWN begins a stroke and clears redo history. Each MOVE clamps the touch to the view and appends
 * a quadratic segment. UP closes the path, pushes the stroke onto undoStack, computes key points,
 * notifies the listener and starts a new BrushStroke with the current size and color. Redraw
 * requests go to the listener, and strokeBounds is shared by every stroke through the inner class.
 */
package com.brinelin.vidLight.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import java.util.Stack
import kotlin.math.abs
import kotlin.math.atan2

class BrushDrawingView(
    context: Context,
    attrs: AttributeSet?,
) : View(context, attrs, 0) {
    /**
     * Inner, so it reads the view's width, height and strokeBounds.
     */
    inner class BrushStroke {

        /**
         * Path length already sampled, so each new segment is sampled from here to the end.
         */
        var lastLength: Float = 0f
        /**
         * Walks originPoints in windows of 100. Each window start is emitted divided by width and
         * height, giving 0..1 coordinates. Inside a window the point with the sharpest angle is
         * remembered, and it is emitted just before the next window start when below 0.75π.
         * Example with 250 points and a 1.2 rad turn at index 40: 0, 40, 100, 200 and 249 are
         * emitted, 249 because it lies 49 points past 200.
         */
        fun computeKeyPoints(): ArrayList<PointF> {
            var pointsList = ArrayList<PointF>()
            var start = PointF(0f, 0f)
            var end = PointF(0f, 0f)
            val gap = 100
            // -10 marks that no turn has been found in the current window.
            var lastIndex = -10
            // 2π exceeds any 0..π angle, so the first positive angle always becomes the candidate.
            var lastAngle = Math.PI * 2
            var segmentStart = 0
            for (i in originPoints.indices) {
                if (i % gap == 0) {
                    if (lastAngle < Math.PI * 0.75 && lastIndex > 0) {
                        pointsList.add(
                            PointF(
                                originPoints[lastIndex].x / width,
                                originPoints[lastIndex].y / height
                            )
                        )
                    }
                    lastAngle = Math.PI * 2
                    lastIndex = -10
                    segmentStart = i
                    start = originPoints[i]
                    // Clamped to size - 2, so the window end always exists.
                    end = originPoints[Math.min(
                        i + gap,
                        originPoints.indices.last - 1
                    )]
                    val p = PointF(originPoints[i].x / width, originPoints[i].y / height)
                    pointsList.add(p)
                    continue
                }

                // The final point is kept only if more than 10 points lie past the last window
                // start.
                if (i == originPoints.size - 1 && i - segmentStart > gap / 10) {
                    val p = PointF(originPoints[i].x / width, originPoints[i].y / height)
                    pointsList.add(p)
                    continue
                }

                var a1 =
                    atan2(start.x.toDouble() - originPoints[i].x, start.y.toDouble() - originPoints[i].y)
                var a2 =
                    atan2(end.x.toDouble() - originPoints[i].x, end.y.toDouble() - originPoints[i].y)
                // This is the angle at this point between the directions to the window start and
                // window end. It is wrapped into -π..π, then taken as 0..π radians, the unit of
                // the thresholds above. Smaller means a sharper turn.
                var a = a1 - a2
                if (a > Math.PI) a -= Math.PI * 2
                if (a < -Math.PI) a += Math.PI * 2
                a = abs(a)

                // An angle of exactly 0 is never a candidate.
                if (0 < a && a < lastAngle) {
                    lastAngle = a
                    lastIndex = i
                }
            }

            return pointsList
        }

        /**
         * Grows the shared strokeBounds; nothing in this class resets it, so it accumulates across
         * strokes.
         */
        fun updateBounds(point: PointF) {
            if (point.x < strokeBounds.left) strokeBounds.left = point.x
            if (point.y < strokeBounds.top) strokeBounds.top = point.y
            if (point.x > strokeBounds.right) strokeBounds.right = point.x
            if (point.y > strokeBounds.bottom) strokeBounds.bottom = point.y

        }

        /**
         * About one sample per pixel of path, plus the start and end points.
         */
        val originPoints: ArrayList<PointF> =
            ArrayList()
        /**
         * Sampled every strokeWidth / 40 px: 1 px at width 40, 2 px at width 80.
         */
        val keyPoints: ArrayList<PointF> = ArrayList()
        val path = Path()
        val pathMeasure = PathMeasure()
        var strokeWidth: Float = 40f
        var strokeColor: Int = Color.RED
    }

    /**
     * Only the stroke in progress takes the new size; committed strokes keep theirs.
     */
    var pointSize: Float = 40f
        set(value) {
            field = value
            currentStroke.strokeWidth = field
        }
    var pointColor: Int = Color.RED
        set(value) {
            field = value
            currentStroke.strokeColor = field
        }



    val undoStack: Stack<BrushStroke> = Stack()
    val redoStack: Stack<BrushStroke> = Stack()
    private var currentStroke: BrushStroke = BrushStroke().apply {
        strokeWidth = pointSize
        strokeColor = pointColor

    }

    private var lastX = 0f
    private var lastY = 0f

    /**
     * Inverted sentinel bounds, so the first point sets every side.
     */
    private val strokeBounds: RectF = RectF(10000f, 10000f, -1f, -1f)

    var currentKeyPointList: ArrayList<PointF> = ArrayList()

    /**
     * Holds the current stroke's live keyPoints list itself, so it keeps growing as MOVE events
     * arrive.
     */
    var currentPointList: ArrayList<PointF> = ArrayList()

    var brushViewChangeListener: BrushViewChangeListener? = null
        private set

    fun setBrushViewChangeListener(brushViewChangeListener: BrushViewChangeListener) {
        this.brushViewChangeListener = brushViewChangeListener
    }

    // Redrawing is handed to the listener instead of the view itself.
    override fun invalidate() {
        // super is not called, so with no listener set no redraw is requested.
        brushViewChangeListener?.onInvalidated(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                redoStack.clear()
                currentStroke.originPoints.clear()
                lastX = event.x
                lastY = event.y
                currentStroke.addOriginPointStart(PointF(lastX, lastY))
                // DOWN calls onStrokeStart. UP calls onStrokeEnd, then onStrokeCommitted.
                brushViewChangeListener?.onStrokeStart()
            }

            MotionEvent.ACTION_MOVE -> {
                // Clamping keeps samples inside the view, so normalized key points stay within
                // 0..1.
                var y = event.y
                if (y < 0) {
                    Log.e("touchMove", "touchMove:low to canvas")
                    y = 0f
                } else if (y > height) {
                    Log.e("touchMove", "touchMove: high  to canvas")
                    y = height.toFloat()
                }

                var x = event.x
                if (x < 0) {
                    x = 0f
                } else if (x > width) x = width.toFloat()
                val dx: Float = abs(x - lastX)
                val dy: Float = abs(y - lastY)

                // Moves under 2 px on both axes are dropped without advancing lastX and lastY, so
                // jitter adds up until it crosses the threshold.
                if (dx >= 2 || dy >= 2) {
                    // The previous point is the control point and the new point is the end.
                    currentStroke.addOriginPoint(PointF(lastX, lastY), PointF(x, y))
                    lastX = x
                    lastY = y
                }
                currentPointList = currentStroke.keyPoints
            }

            MotionEvent.ACTION_UP -> {
                // The end is the last accepted point, not the UP event position.
                currentStroke.addOriginPointEnd(PointF(lastX, lastY))
                undoStack.push(currentStroke)
                currentKeyPointList = currentStroke.computeKeyPoints()
                brushViewChangeListener?.onStrokeEnd()
                brushViewChangeListener?.onStrokeCommitted(this, pointColor, pointSize)
                // A fresh stroke keeps the committed one intact on undoStack.
                currentStroke = BrushStroke().apply {
                    strokeWidth = pointSize
                    strokeColor = pointColor
                }
            }
        }

        invalidate()
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true
    }

    private fun BrushStroke.addOriginPointEnd(endPoint: PointF) {
        path.lineTo(endPoint.x, endPoint.y)

        // The measure here only feeds the log line; the end point is added without resampling.
        pathMeasure.setPath(path, false)

        Log.d(
            "BrushDrawingView",
            "addOriginPointEnd: measureLength: ${pathMeasure.length}, width:$width, height:$height"
        )
        originPoints.add(endPoint)

        updateBounds(endPoint)
    }

    private fun BrushStroke.addOriginPointStart(startPoint: PointF) {

        path.moveTo(startPoint.x, startPoint.y)

        pathMeasure.setPath(path, false)

        Log.d(
            "BrushDrawingView",
            "addOriginPointStart: measureLength: ${pathMeasure.length}, width:$width, height:$height"
        )
        originPoints.add(startPoint)

        updateBounds(startPoint)

    }

    /**
     * Appends the curve, cuts only the new part (from lastLength to the new length) into tempPath,
     * then samples it. Example: length 120 to 135 gives a 15 px piece and 15 origin points at
     * distances 0 to 14.
     */
    private fun BrushStroke.addOriginPoint(start: PointF, end: PointF) {
        path.quadTo(start.x, start.y, end.x, end.y)

        pathMeasure.setPath(path, false)

        val endDistance = pathMeasure.length

        val tempPath = Path()

        pathMeasure.getSegment(lastLength, pathMeasure.length, tempPath, true)

        lastLength = pathMeasure.length

        // Re-pointing the measure at the new piece makes both loops run over that piece alone.
        pathMeasure.setPath(tempPath, false)

        var distance = 0f
        while (distance < pathMeasure.getLength()) {
            // pathMeasure循环遍历获取点
            val point = FloatArray(2)
            pathMeasure.getPosTan(distance, point, null)
            originPoints.add(PointF(point[0], point[1]))
            distance += 1F
        }

        distance = 0f
        while (distance < pathMeasure.length) {
            // pathMeasure循环遍历获取点
            val point = FloatArray(2)
            pathMeasure.getPosTan(distance, point, null)
            keyPoints.add(PointF(point[0], point[1]))
            distance += strokeWidth / 40F
        }

        // Only the segment end widens the bounds, not the sampled curve points.
        updateBounds(end)

    }

    /**
     * Per gesture the order is onStrokeStart on DOWN, then onStrokeEnd and onStrokeCommitted on
     * UP; onInvalidated follows every touch event.
     */
    interface BrushViewChangeListener {
        fun onStrokeStart()
        fun onStrokeEnd()
        fun onStrokeCommitted(view: BrushDrawingView, strokeColor: Int, strokeWidth: Float)
        fun onBrushReset(view: BrushDrawingView)
        fun onInvalidated(view: BrushDrawingView)
    }
}
