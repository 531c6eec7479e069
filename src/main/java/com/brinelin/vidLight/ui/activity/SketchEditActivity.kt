/*
 * Runs an edit screen for existing sketch lines. The caller passes a bitmap path and a Line list,
 * the BrushEditView edits its currentLineList, and each change reaches the PointsGLSurfaceView
 * through setLineList. pendingLineList keeps the list as received and is the baseline that undo
 * falls back to, while undoPaths and redoStack on the brush view hold earlier line-list states.
 * Toolbar actions 0 to 3 handle back, confirm, undo and redo, and confirm returns currentLineList
 * under "line_list".
 */
package com.brinelin.vidLight.ui.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import app.render.model.Line
import app.callbacks.BaseActivity
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.BrushEditView
import com.brinelin.vidLight.ui.view.PointsGLSurfaceView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import java.util.ArrayList

class SketchEditActivity : BaseActivity() {


    override fun getLayoutId()  = R.layout.activity_sketch_edit

    override fun initView() {}

    override fun initAction() {

        // Each callback hands the brush view's currentLineList to the GL view. Start and finish
        // also refresh the undo/redo buttons, and the toolbar reuses both after undo and redo.
        findViewById<BrushEditView>(R.id.brush_view).keyPointsUpdateListener = object :
            BrushEditView.OnKeyPointsUpdateListener {
            override fun onStrokeFinished(view: BrushEditView) {
                findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).setLineList(view.currentLineList)
                updateUndoRedoState(this@SketchEditActivity)
            }

            // Ignores the currentLineList argument and reads the list from the brush view instead.
            override fun onKeyPointsUpdated(currentLineList: ArrayList<Line>) {
                findViewById<PointsGLSurfaceView>(R.id.gl_surface_View)
                    .setLineList(findViewById<BrushEditView>(R.id.brush_view).currentLineList)
            }

            override fun onStrokeStarted(view: BrushEditView) {
                findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).setLineList(view.currentLineList)
                updateUndoRedoState(this@SketchEditActivity)
            }
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(ToolbarClickListener(0,this))
        findViewById<ImageView>(R.id.iv_confirm).setOnClickListener(ToolbarClickListener(1,this))
        findViewById<ImageView>(R.id.iv_undo).setOnClickListener(ToolbarClickListener(2,this))
        findViewById<ImageView>(R.id.iv_redo).setOnClickListener(ToolbarClickListener(3,this))
    }

    override fun initData() {

        val bitmapPath = intent.getStringExtra("bitmap_path")
        val lineList = intent.getParcelableArrayListExtra<Line>("line_list")

        // Both extras are required; if either is missing, the activity closes without setting a
        // result.
        if (bitmapPath != null && lineList != null) {
            lifecycle.addObserver(findViewById<PointsGLSurfaceView>(R.id.gl_surface_View))

            val bitmap = BitmapFactory.decodeFile(bitmapPath)
            val videoContainer = findViewById<AspectRatioFrameLayout>(R.id.video_container)
            videoContainer.setAspectRatio(bitmap.width.toFloat() / bitmap.height)


            findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).setBackgroundBitmap(bitmap)

            // Deferred to the GL view's queue. The brush view keeps the received list as
            // pendingLineList and edits the result of copyLineList as currentLineList.
            findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).post {

                findViewById<BrushEditView>(R.id.brush_view).apply {
                    this.pendingLineList = lineList
                    this.currentLineList = this.copyLineList(lineList)
                }

                findViewById<PointsGLSurfaceView>(R.id.gl_surface_View).setLineList(lineList)
            }
        } else {
            finish()
        }


    }

    companion object {
        /**
         * Undo is shown as available while undoPaths is non-empty, and redo while redoStack is
         * non-empty.
         */
        private fun updateUndoRedoState(activity: SketchEditActivity) {
            val sketchView =
                activity.findViewById<BrushEditView>(R.id.brush_view)
            val undoButton = activity.findViewById<ImageView>(R.id.iv_undo)
            undoButton.isSelected = sketchView.undoPaths.isNotEmpty()

            val redoButton = activity.findViewById<ImageView>(R.id.iv_redo)
            redoButton.isSelected = sketchView.redoStack.isNotEmpty()
        }
    }

    private class ToolbarClickListener(private val action: Int, private val activity: SketchEditActivity) :
        View.OnClickListener {

        override fun onClick(v: View?) {
            // 0: back, 1: confirm, 2: undo, 3: redo
            when (action) {
                0 -> {
                    activity.finish()
                }
                1 -> {

                    val data = Intent().also {
                        it.putParcelableArrayListExtra("line_list", activity.findViewById<BrushEditView>(R.id.brush_view).currentLineList)
                    }
                    activity.setResult(RESULT_OK,data)
                    activity.finish()

                }
                2 -> {
                    val sketchView = activity.findViewById<BrushEditView> (R.id.brush_view)
                    // Undo moves the latest state to redoStack and restores the one now on top.
                    // For example, with A, B, C, C moves to redo and B becomes current. When none
                    // remain, pendingLineList is restored.
                    if (!sketchView.undoPaths.empty()) {
                        val lastPath = sketchView.undoPaths.pop()
                        sketchView.redoStack.push(lastPath)
                        if (sketchView.undoPaths.isNotEmpty()) {
                            val path = sketchView.undoPaths.peek()
                            sketchView.currentLineList = sketchView.copyLineList(path)
                        } else {
                            sketchView.currentLineList =
                                sketchView.copyLineList(sketchView.pendingLineList)
                        }
                    }
                    // onStrokeStarted is reused to sync the GL view and the buttons, even when
                    // there was nothing to undo.
                    sketchView.keyPointsUpdateListener?.onStrokeStarted(sketchView)
                    sketchView.undoPaths.empty()
                }
                3 -> {
                    val sketchView = activity.findViewById<BrushEditView>(R.id.brush_view)
                    // Redo pushes the state back onto undoPaths and makes it current.
                    // onStrokeFinished then syncs the GL view and the buttons.
                    if (!sketchView.redoStack.empty()) {
                        sketchView.undoPaths.push(sketchView.redoStack.pop())
                        val path = sketchView.undoPaths.peek()
                        sketchView.currentLineList = sketchView.copyLineList(path)

                        sketchView.invalidate()
                    }
                    sketchView.keyPointsUpdateListener?.onStrokeFinished(sketchView)
                    sketchView.redoStack.empty()
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }
    }

}
