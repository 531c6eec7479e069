/*
 * Runs a sketch screen where strokes drawn on a BrushDrawingView become Line records, which a
 * PointsGLSurfaceView renders over a background bitmap loaded from AppConfig.sketchBitmapPath().
 * Brush callbacks pass the start, live preview, commit and removal of each stroke to the GL view.
 * The GL view holds lineList and pushes it into the LineLayer found under "sketch_unique_id". The
 * size and color panels update the shared brushSize and brushColor on both views and record each
 * chosen value. One toolbar listener class, keyed by an action number, handles back, confirm, undo
 * and redo; confirm returns lineList to the caller and logs the chosen sizes and colors.
 */
package com.brinelin.vidLight.ui.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import app.analytics.AnalyticsLogger
import app.media.AppConfig
import app.gl.filter.LineLayer
import app.render.model.Line
import app.callbacks.BaseActivity
import app.edit.panel.PointsLayoutTask
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.BottomBrushSizeView
import com.brinelin.vidLight.ui.view.BottomColorPaletteView
import com.brinelin.vidLight.ui.view.BrushDrawingView
import com.brinelin.vidLight.ui.view.ColorPaletteView
import com.brinelin.vidLight.ui.view.PointsGLSurfaceView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import java.util.HashMap
import java.util.HashSet

class SketchActivity : BaseActivity() {

    /**
     * Stroke width shared by the brush view and the GL preview line. It starts at 55 and is
     * replaced by every value from the size panel.
     */
    private var brushSize = 55f
    private var brushColor = Color.RED
    /**
     * Distinct widths picked on the size panel, truncated to Int, so 55.7 and 55.2 both count as
     * 55. They are only used in the confirm analytics event.
     */
    private val sizeSet = HashSet<Int>()
    /**
     * Distinct colors picked on the color panel, sent as a string in the confirm analytics event.
     */
    private val colorSet = HashSet<Int>()

    /**
     * Resolved on first use in initData, where it replaces the RED initial value of brushColor.
     */
    private val defaultColor by lazy {
        ResourcesCompat.getColor(
            resources,
            R.color.blue, null
        )
    }


    override fun getLayoutId() = R.layout.activity_sketch

    override fun initView() {}

    /**
     * Each handler looks up its views by id when it runs rather than caching them.
     */
    override fun initAction() {
        // With the 500 ms delay, the button ignores further taps for that period after it opens
        // the panel.
        findViewById<ImageView>(R.id.iv_brush).also {
            it.setOnClickListener(
                BrushSizeClickListener(
                    it,
                    500L,
                    this
                )
            )
        }

        findViewById<ImageView>(R.id.iv_color_palette).also {
            it.setOnClickListener(
                ColorPaletteClickListener(
                    it,
                    500L,
                    this
                )
            )
        }

        val brushView =
            findViewById<BrushDrawingView>(R.id.brush_view)
        // Stroke lifecycle: onStrokeStart calls saveSketch, onInvalidated streams the in-progress
        // points into the GL view's live line, onStrokeEnd calls removeSketch, and
        // onStrokeCommitted appends the finished Line.
        brushView.setBrushViewChangeListener(object : BrushDrawingView.BrushViewChangeListener {
            override fun onStrokeEnd() {
                findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).removeSketch()
            }

            override fun onStrokeStart() {
                findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).saveSketch()
            }

            override fun onStrokeCommitted(
                sketchView: BrushDrawingView,
                strokeColor: Int,
                strokeWidth: Float
            ) {
                val glSurfaceView = findViewById<PointsGLSurfaceView>(R.id.gl_surface_View)
                // Built from the key points rather than the raw points used in onInvalidated, with
                // the color and width reported by the brush view.
                val newLine = Line(
                    strokeColor,
                    strokeWidth,
                    sketchView.currentKeyPointList
                )

                // The Line is appended only when a LineLayer exists under this id. If the engine
                // is null or the layer is another type, lineList stays unchanged, but a render is
                // still requested and the undo/redo buttons are refreshed.
                glSurfaceView.sketchEngine?.findLayer("sketch_unique_id")?.let {
                    if (it is LineLayer) {
                        glSurfaceView.lineList.add(newLine)
                        it.updateLines(glSurfaceView.lineList)
                    }
                }
                glSurfaceView.requestRender()
                updateUndoRedoState(this@SketchActivity)
            }

            // Reached from undo; it drops the most recent Line. For example, with 3 lines, index 2
            // is removed and 2 remain. With an empty list, index is -1 and nothing is removed.
            override fun onBrushReset(sketchView: BrushDrawingView) {
                val glSurfaceView = findViewById<PointsGLSurfaceView>(R.id.gl_surface_View)
                val index = glSurfaceView.lineList.size - 1
                glSurfaceView.sketchEngine?.findLayer("sketch_unique_id")?.let {
                    if (it is LineLayer && index >= 0 && glSurfaceView.lineList.size > index) {
                        glSurfaceView.lineList.removeAt(index)
                        it.updateLines(glSurfaceView.lineList)
                        glSurfaceView.requestRender()
                    }
                }
                updateUndoRedoState(this@SketchActivity)
            }

            // Live preview passes the raw current points with the activity's brushColor and
            // brushSize, not the values that onStrokeCommitted receives.
            override fun onInvalidated(sketchView: BrushDrawingView) {
                val glSurfaceView = findViewById<PointsGLSurfaceView>(R.id.gl_surface_View)
                glSurfaceView.updateLineStyle(
                    line = Line(
                        brushColor,
                        brushSize,
                        sketchView.currentPointList
                    )
                )
            }
        })

        // Each size value updates the width on both views. startTracking and stopTracking bracket
        // the drag with saveSketch(true) and removeSketch.
        findViewById<BottomBrushSizeView>(R.id.bottom_brush_size_view).onChangeListener = object : BottomBrushSizeView.OnChangeListener{
            override fun onValueChanged(value: Float) {
                brushSize = value
                findViewById<BrushDrawingView>(R.id.brush_view).pointSize = brushSize
                findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).updateLineStyle(width = brushSize)
                sizeSet.add(value.toInt())
            }

            override fun startTracking() {
                findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).saveSketch(true)
            }

            override fun stopTracking() {
                findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).removeSketch()
            }

        }

        // Mirrors the size panel for color, setting the GL line color, brushColor and the brush
        // view's pointColor.
        findViewById<BottomColorPaletteView>(R.id.bottom_color_palette_view).onColorChangeListener = object : ColorPaletteView.OnColorChangeListener{
            override fun onColorChanged(color: Int) {
                findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).updateLineStyle(color = color)
                brushColor = color
                findViewById<BrushDrawingView>(R.id.brush_view).pointColor = color
                colorSet.add(color)
            }

            override fun startTracking() {
                findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).saveSketch(true)
            }

            override fun stopTracking() {
                findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).removeSketch()
            }

        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(ToolbarClickListener(0,this))
        findViewById<ImageView>(R.id.iv_confirm).setOnClickListener(ToolbarClickListener(1,this))
        findViewById<ImageView>(R.id.iv_undo).setOnClickListener(ToolbarClickListener(2,this))
        findViewById<ImageView>(R.id.iv_redo).setOnClickListener(ToolbarClickListener(3,this))
    }

    /**
     * Registers the GL view as a lifecycle observer, then applies the background bitmap and the
     * initial brush state.
     */
    override fun initData() {

        lifecycle.addObserver(findViewById<PointsGLSurfaceView>(R.id.gl_surface_View))

        // The bitmap must decode, because its width and height set the container's aspect ratio;
        // for example, 1080x1920 gives 0.5625.
        val bitmap = BitmapFactory.decodeFile(AppConfig.sketchBitmapPath())
        brushColor = defaultColor
        findViewById<BrushDrawingView>(R.id.brush_view).pointColor = brushColor
        // currentLine may be null, in which case only the brush view receives the color.
        findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).currentLine?.color = brushColor
        findViewById<BrushDrawingView>(R.id.brush_view).pointSize = brushSize
        val videoContainer = findViewById<AspectRatioFrameLayout>(R.id.video_container)
        videoContainer.setAspectRatio(bitmap.width.toFloat() / bitmap.height)

        findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).setBackgroundBitmap(bitmap)

        // Two nested posts queue PointsLayoutTask behind work already pending on the view's
        // message queue.
        findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).post {
            findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).apply {
                post(PointsLayoutTask(this))
            }
        }
    }


    companion object {
        /**
         * Each button is selected only while its stack on the brush view is non-empty.
         */
        private fun updateUndoRedoState(activity: SketchActivity) {
            val sketchView =
                activity.findViewById<BrushDrawingView>(R.id.brush_view)
            val undoButton = activity.findViewById<ImageView>(R.id.iv_undo)
            undoButton.isSelected = sketchView.undoStack.isNotEmpty()

            val redoButton = activity.findViewById<ImageView>(R.id.iv_redo)
            redoButton.isSelected = sketchView.redoStack.isNotEmpty()
        }
    }

    /**
     * One class serves all four toolbar buttons; action picks the behavior, and any other value
     * throws.
     */
    private class ToolbarClickListener(private val action: Int, private val activity: SketchActivity) :
        View.OnClickListener {

        override fun onClick(v: View?) {
            // 0: back, 1: confirm, 2: undo, 3: redo
            when (action) {
                0 -> {
                    activity.finish()
                }
                1 -> {
                    // Both sets are sent in their toString form, for example [55, 80].
                    val eventParams = HashMap<String, Any>()
                    eventParams["SketchColorName"] = activity.colorSet.toString()
                    eventParams["SketchSizeNumber"] = activity.sizeSet.toString()
                    AnalyticsLogger.logEvent("SketchSelectedClick", eventParams)
                    // The result carries the GL view's lineList under "line_list" with RESULT_OK.
                    // Back finishes without setting a result.
                    val data = Intent().apply {
                        this.putParcelableArrayListExtra("line_list", activity.findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).lineList)
                    }
                    activity.setResult(RESULT_OK, data)
                    activity.finish()
                }
                2 -> {
                    val sketchView = activity.findViewById<BrushDrawingView> (R.id.brush_view)
                    // Undo moves the top path to the redo stack and reloads its key points into
                    // the brush view. onBrushReset then drops the last Line from the GL list.
                    if (sketchView.undoStack.isNotEmpty()) {
                        val lastPath = sketchView.undoStack.pop()
                        sketchView.redoStack.push(lastPath)
                        sketchView.currentKeyPointList = lastPath.computeKeyPoints()
                        sketchView.invalidate()
                        sketchView.brushViewChangeListener?.onBrushReset(sketchView)
                    }
                    sketchView.undoStack.empty()
                }
                3 -> {
                    val sketchView = activity.findViewById<BrushDrawingView>(R.id.brush_view)
                    // Redo moves the path back and restores its key points. It then replays
                    // onStrokeCommitted with the path's stored color and width, so the GL list
                    // regains a Line built from those key points.
                    if (sketchView.redoStack.isNotEmpty()) {
                        val path = sketchView.redoStack.pop()
                        sketchView.undoStack.push(path)
                        sketchView.currentKeyPointList = path.computeKeyPoints()
                        sketchView.invalidate()
                        sketchView.brushViewChangeListener?.onStrokeCommitted(
                            sketchView,
                            path.strokeColor,
                            path.strokeWidth)
                    }
                    sketchView.redoStack.empty()
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }
    }

    /**
     * Shows the size panel and keeps the trigger unclickable until delay ms later via postDelayed,
     * so taps in that window are ignored.
     */
    private class BrushSizeClickListener(
        private val target: View,
        private val delay: Long,
        private val activity: SketchActivity
    ) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            target.isClickable = false
            activity.findViewById<BottomBrushSizeView>(R.id.bottom_brush_size_view).show()
            target.postDelayed({
                target.isClickable = true
            }, delay)

        }
    }

    /**
     * Works like BrushSizeClickListener but opens the color palette panel.
     */
    private class ColorPaletteClickListener(
        private val target: View,
        private val delay: Long,
        private val activity: SketchActivity
    ) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            target.isClickable = false
            activity.findViewById<BottomColorPaletteView>(R.id.bottom_color_palette_view).show()
            target.postDelayed({
                target.isClickable = true
            }, delay)

        }
    }
}
