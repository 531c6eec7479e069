/*
 * Drives the sketch feature end to end under Robolectric. The editor starts the drawing screen for
 * a result, and strokes are drawn there with simulated drags. The returned line list is fed back
 * to the editor, which must turn it into one line render model with a matching GL layer, sticker
 * and duration row. A double tap on that sticker then opens the edit screen with the same lines,
 * and its result must update the model's keyframe. No activity is launched for real: each started
 * intent is read from the shadow and built by hand, and each result is handed back with
 * receiveResult.
 */
package com.brinelin.vidLight

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.view.View
import android.widget.SeekBar
import app.gallery.AspectRatio
import app.gl.filter.LineLayer
import app.render.model.Line
import app.render.model.LineRenderModel
import com.brinelin.vidLight.SketchExportHost.drag
import com.brinelin.vidLight.SketchExportHost.onGl
import com.brinelin.vidLight.SketchExportHost.waitFor
import com.brinelin.vidLight.ui.activity.SketchActivity
import com.brinelin.vidLight.ui.activity.SketchEditActivity
import com.brinelin.vidLight.ui.view.BrushEditView
import com.brinelin.vidLight.ui.view.ColorPaletteView
import com.brinelin.vidLight.ui.view.PointsGLSurfaceView
import com.brinelin.vidLight.ui.view.RecentlyUsedColorView
import com.xiaopo.flying.sticker.SketchSticker
import com.xiaopo.flying.sticker.StickerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPathMeasuring::class])
class SketchTest {

    /** Issue 11: tv_sketch -> Sketch (two strokes, two colours and sizes, undo/redo) -> a line model -> double tap -> SketchEdit -> edited lines. */
    @Test
    fun sketchIsDrawnShownOnTheVideoAndEdited() {
        // The editor activity is the caller of both screens below, so every result in this test is
        // delivered back to it.
        val main = EditorHost.open()
        // A 16:9 canvas, as CanvasRatioFragment sets it; the device then reports the resized surface.
        main.viewModel.aspectRatio.value = AspectRatio.RATIO_16_9
        // The resize happens after the ratio is set, so the editor captures the snapshot for the
        // sketch from the resized 16:9 surface.
        SketchExportHost.resize(main)
        main.findViewById<View>(R.id.tv_sketch).performClick()
        // waitFor keeps polling until a started-for-result intent appears; takeIf discards one
        // with a negative request code so the loop polls again.
        val toSketch = waitFor { shadowOf(main).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 } }
        assertEquals(10, toSketch.requestCode)
        // The editor hands the drawing screen a file path rather than pixels, and the test
        // requires that file to be non-empty.
        assertTrue(File(toSketch.intent.getStringExtra("bitmap_path")!!).length() > 0)

        val sketch = Robolectric.buildActivity(SketchActivity::class.java, toSketch.intent).setup().get()
        val surface = sketch.findViewById<PointsGLSurfaceView>(R.id.gl_surface_View)
        // The engine's surface callbacks are invoked directly inside onGl, with null GL arguments
        // and the view's laid-out size, before any stroke is drawn.
        onGl(surface) { surface.sketchEngine!!.onSurfaceCreated(null, null); surface.sketchEngine!!.onSurfaceChanged(null, surface.width, surface.height) }
        val brush = sketch.findViewById<View>(R.id.brush_view)
        val palette = sketch.findViewById<ColorPaletteView>(R.id.color_palette_view)
        // Opens the brush panel, sets the seek bar and closes it, so the chosen size applies to
        // the next stroke drawn.
        fun size(progress: Int) {
            sketch.findViewById<View>(R.id.iv_brush).performClick()
            sketch.findViewById<SeekBar>(R.id.seek_bar).progress = progress
            sketch.findViewById<View>(R.id.iv_brush_size_up).performClick()
        }
        fun pick(swatch: Int): Int {
            sketch.findViewById<View>(R.id.iv_color_palette).performClick()
            // The palette is treated as 21 equal columns, and x = width * (swatch + 0.5) / 21 is a
            // column's centre; for a 420-px palette, swatch 3 gives 420 * 3.5 / 21 = 70. Start and
            // end are the same point, so the drag acts as a tap at y = 10.
            drag(palette, palette.width * (swatch + 0.5f) / 21 to 10f, palette.width * (swatch + 0.5f) / 21 to 10f)
            sketch.findViewById<View>(R.id.iv_color_palette_up).performClick()
            // Returns the colour the palette reports after the pick, which later identifies each
            // stroke in the line list.
            return palette.currentColor
        }
        // Before any pick, the stroke being drawn and the size sample show the colour the stroke is committed in.
        drag(brush, 20f to 20f, 60f to 40f, 100f to 90f)
        assertEquals(surface.lineList.single().color, surface.strokeLine!!.color)
        assertEquals(surface.lineList.single().color, surface.currentLine!!.color)
        // Undoing the first stroke leaves the line list empty, so the later assertions see only
        // the two coloured strokes.
        sketch.findViewById<View>(R.id.iv_undo).performClick()
        val older = pick(3)
        // newer is the last colour picked, so the next stroke is drawn in it.
        val newer = pick(8)
        size(20)
        drag(brush, 20f to 20f, 60f to 40f, 100f to 90f, 150f to 120f, 200f to 200f)
        // The second colour comes back from the recently used row (slot 1 = the colour before last).
        sketch.findViewById<View>(R.id.iv_color_palette).performClick()
        val recent = sketch.findViewById<RecentlyUsedColorView>(R.id.recently_used_color)
        // This assumes eight square cells with a side equal to the view height and seven equal
        // gaps between them. For a 400 x 40 view the gap is (400 - 320) / 7 ≈ 11.4, so slot 1
        // starts at ≈ 51.4 and the tap lands at ≈ 71.4, the centre of the second cell.
        val slot = recent.height.toFloat() + (recent.width - recent.height * 8f) / 7f
        drag(recent, slot + recent.height / 2f to recent.height / 2f)
        sketch.findViewById<View>(R.id.iv_color_palette_up).performClick()
        size(60)
        drag(brush, 200f to 30f, 150f to 80f, 100f to 150f, 40f to 210f)
        fun lines() = surface.lineList.map { it.color to it.pointSize }
        // The first stroke is in newer at size 20 and the second in the recalled older colour at
        // size 60; the test expects pointSize 30 and 70 for those seek values.
        assertEquals(listOf(newer to 30f, older to 70f), lines())
        // Undo drops only the last stroke and redo puts it back in the same place, so the order of
        // the list is kept.
        sketch.findViewById<View>(R.id.iv_undo).performClick()
        assertEquals(listOf(newer to 30f), lines())
        sketch.findViewById<View>(R.id.iv_redo).performClick()
        assertEquals(listOf(newer to 30f, older to 70f), lines())
        // A right-angle turn is kept as a key point of the line (then the stroke is undone).
        drag(brush, 20f to 20f, 100f to 20f, 200f to 20f, 200f to 120f, 200f to 210f)
        // Points are stored normalised to the view size, so they are scaled back to pixels and
        // matched to the corner at (200, 20) within half a pixel.
        assertTrue(surface.lineList.last().pointList.any { abs(it.x * brush.width - 200f) < 0.5f && abs(it.y * brush.height - 20f) < 0.5f })
        // The test stroke is undone so that the confirmed list holds just the two coloured
        // strokes.
        sketch.findViewById<View>(R.id.iv_undo).performClick()
        sketch.findViewById<View>(R.id.iv_confirm).performClick()
        // drawn is the exact list the editor must show later, and it is also the list the edit
        // screen must receive.
        val drawn = shadowOf(sketch).resultIntent.getParcelableArrayListExtra<Line>("line_list")!!
        assertEquals(Activity.RESULT_OK, shadowOf(sketch).resultCode)

        // The original request intent is passed back so the editor matches the result to request
        // code 10.
        shadowOf(main).receiveResult(toSketch.intent, Activity.RESULT_OK, shadowOf(sketch).resultIntent)
        val render = main.videoRender
        // Frame 0 is rendered before modelList is read, and the test expects exactly one line
        // model there.
        EditorHost.frame(main, 0)
        val model = render.modelList.single() as LineRenderModel
        assertEquals(drawn, model.keyframes.single().lineList)
        // The sketch layer covers the video frame (even sides), as the lines were drawn on a snapshot of that frame.
        val layer = render.renderPipeline!!.findFilter(model.uniqueId) as LineLayer
        val frame = render.transform.rect
        // Integer halving and doubling drops an odd pixel from each side; a 1081 x 609 frame
        // expects a 1080 x 608 layer.
        assertEquals(frame.width() / 2 * 2 to frame.height() / 2 * 2, layer.width to layer.height)
        // The model, its duration row and its sticker are linked only by uniqueId, and there must
        // be exactly one row with one entry.
        assertEquals(model.uniqueId, main.stickerDurationHolders.single().stickerDurations.single().stickerId)
        val stickerView = main.findViewById<StickerView>(R.id.sticker_view)
        val sticker = stickerView.stickers.single() as SketchSticker

        val center = sticker.getMappedCenterPoint()
        // Two zero-length touches 100 ms apart on the sticker's centre form the double tap, which
        // must start request 11.
        drag(stickerView, center.x to center.y, center.x to center.y, downTime = 1000)
        drag(stickerView, center.x to center.y, center.x to center.y, downTime = 1100)
        val toEdit = waitFor { shadowOf(main).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 } }
        assertEquals(11, toEdit.requestCode)
        assertEquals(drawn, toEdit.intent.getParcelableArrayListExtra<Line>("line_list"))

        val edit = Robolectric.buildActivity(SketchEditActivity::class.java, toEdit.intent).setup().get()
        val editView = edit.findViewById<BrushEditView>(R.id.brush_view)
        val first = drawn[0].pointList[0]
        // The first point is normalised, so it is scaled to the edit view's pixels to land the
        // drag on it.
        val x = first.x * editView.width
        val y = first.y * editView.height
        drag(editView, x to y, x + 20f to y + 10f, x + 40f to y + 20f)
        val moved = editView.currentLineList[0].pointList[0].let { it.x to it.y }
        // The drag must move the point grabbed at its start, so the stored first point changes.
        assertNotEquals(first.x to first.y, moved)
        edit.findViewById<View>(R.id.iv_undo).performClick()
        // Undo must restore the point exactly, not approximately.
        assertEquals(first.x to first.y, editView.currentLineList[0].pointList[0].let { it.x to it.y })
        // Redo reapplies the move, so the confirmed result carries the moved point.
        edit.findViewById<View>(R.id.iv_redo).performClick()
        edit.findViewById<View>(R.id.iv_confirm).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)

        shadowOf(main).receiveResult(toEdit.intent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        // The editor's GL surface is run through onGl before the keyframe is read; the model
        // object is still the one from before the edit, so the change must happen in place.
        onGl(render.glSurfaceView)
        assertEquals(moved, model.keyframes.single().lineList[0].pointList[0].let { it.x to it.y })
    }

    /** At the row limit (set by FxApplication.deviceLevel) a returned sketch gets no row, and so no sticker or line model. */
    @Test
    fun aSketchBeyondTheRowLimitAddsNothing() {
        val main = EditorHost.open()
        main.findViewById<View>(R.id.tv_sketch).performClick()
        val toSketch = waitFor { shadowOf(main).nextStartedActivityForResult?.takeIf { it.requestCode == 10 } }
        // One red line of size 40 with two normalised points, reused for every result.
        val result = Intent().putParcelableArrayListExtra("line_list", arrayListOf(Line(Color.RED, 40f, arrayListOf(PointF(0.2f, 0.2f), PointF(0.6f, 0.5f)))))
        // Eleven results is one more than the largest row cap that StickerTest expects (10 at
        // device level 2), so the limit is reached on any level.
        repeat(11) {
            shadowOf(main).receiveResult(toSketch.intent, Activity.RESULT_OK, result)
            // GL work is drained after each result so modelList is up to date before the next one
            // arrives.
            onGl(main.videoRender.glSurfaceView)
        }
        assertEquals(main.getString(R.string.sticker_track_exceed_max), ShadowToast.getTextOfLatestToast())
        val rows = main.stickerDurationHolders.size
        // Rows, render models and stickers must stay equal in number, so a refused sketch leaves
        // no partial item behind.
        assertEquals(rows, main.videoRender.modelList.size)
        assertEquals(rows, main.findViewById<StickerView>(R.id.sticker_view).stickers.size)
    }
}
