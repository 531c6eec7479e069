/*
 * Lets the user drag existing points of a list of lines whose coordinates are stored as fractions
 * of the view's width and height. A press picks a point near the touch, and moves then change that
 * PointF in place inside currentLineList. Each change is reported through keyPointsUpdateListener.
 * Releasing a picked point pushes a deep-copied snapshot onto undoPaths and calls
 * onStrokeFinished. The view draws nothing itself and only requests redraws.
 */
package com.brinelin.vidLight.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.render.model.Line
import java.util.Stack
import kotlin.math.sqrt

class BrushEditView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var currentLineList: ArrayList<Line> = ArrayList()
    var pendingLineList:ArrayList<Line> = ArrayList()
    /**
     * Snapshots of currentLineList taken each time a dragged point is released, newest on top.
     */
    val undoPaths: Stack<ArrayList<Line>> = Stack()
    val redoStack: Stack<ArrayList<Line>> = Stack()

    private var selectedPoint: PointF? = null

    // 创建一个接口，用于通知关键点更新
    interface OnKeyPointsUpdateListener {
        fun onKeyPointsUpdated(lines: ArrayList<Line>)
        fun onStrokeStarted(view: BrushEditView)
        fun onStrokeFinished(view: BrushEditView)
    }

    // 定义一个接口对象变量，用于保存监听器
    var keyPointsUpdateListener: OnKeyPointsUpdateListener? = null

    // 深度复制
    fun copyLineList(originalList: ArrayList<Line>): ArrayList<Line> {
        // New Line and PointF objects are built so that later in-place drags on currentLineList
        // leave stored snapshots unchanged.
        val copiedList = ArrayList<Line>()
        originalList.forEach { line ->
            val copiedPoints = ArrayList<PointF>()
            line.pointList.forEach { point ->
                copiedPoints.add(PointF(point.x, point.y))
            }
            copiedList.add(Line(line.color, line.pointSize, copiedPoints))
        }
        return copiedList
    }

    // 更新选中关键点的位置（按视图尺寸归一化）
    private fun updateSelectedPoint(point: PointF) {
        // Converts pixels to fractions: a touch at x 540 in a view 1080 wide stores 0.5.
        // selectedPoint is the same object held in currentLineList, so the line itself changes.
        selectedPoint?.x = point.x / width
        selectedPoint?.y = point.y / height
        // 通知关键点更新
        keyPointsUpdateListener?.onKeyPointsUpdated(currentLineList)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val touchPoint = PointF(event.x, event.y)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // 遍历所有 Line 对象的点，查找命中的关键点
                for (line in currentLineList.asReversed()) {
                    for (point in line.pointList) {
                        val pointX = point.x * width
                        val pointY = point.y * height

                        val xDiff = pointX - touchPoint.x
                        val yDiff = pointY - touchPoint.y

                        // The distance is measured in pixels. A point at 0.25 of a 1000 px width
                        // sits at 250, so a touch at 300 with the same y is 50 px away and hits.
                        if (sqrt((xDiff * xDiff).toDouble() + yDiff * yDiff) <= 100) {
                            selectedPoint = point
                            updateSelectedPoint(touchPoint)
                            return true // 命中关键点，返回 true
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // 如果选择了一个关键点，更新关键点的位置
                if (selectedPoint != null) {
                    updateSelectedPoint(touchPoint)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // 如果松开时选择了一个关键点，清除此时的关键点
                if (selectedPoint != null) {
                    updateSelectedPoint(touchPoint)
                    val copiedList = copyLineList(currentLineList)
                    undoPaths.push(copiedList)
                    // 通知关键点松开
                    keyPointsUpdateListener?.onStrokeFinished(this)
                }
                selectedPoint = null
            }
        }

        // Returning true even when nothing was hit keeps the rest of the gesture coming to this
        // view.
        return true  // 返回 true 表示事件已被处理
    }
}
