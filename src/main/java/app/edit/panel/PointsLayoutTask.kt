/*
 * Fits a square drawing surface into the view, centring it with an offset along the longer axis.
 * It then fills the current line with a smoothed triangle, built from three fixed points given as
 * fractions of the surface.
 */
package app.edit.panel

import android.graphics.PointF
import android.util.Size
import app.filter.path.PathSmoother
import com.brinelin.vidLight.ui.view.PointsGLSurfaceView

class PointsLayoutTask(private val view: PointsGLSurfaceView) : Runnable {

    override fun run() {
        if (view.width > view.height) {
            // For a 1080x720 view, offset x is 180 and the surface is 720x720.
            view.sketchOffset.x = (view.width - view.height) / 2
            view.surfaceSize = Size(view.height, view.height)
        } else if (view.width < view.height) {
            view.sketchOffset.y = (view.height - view.width) / 2
            view.surfaceSize = Size(view.width, view.width)
        } else {
            view.surfaceSize = Size(view.width, view.height)
        }

        val polygonPoints = arrayListOf(
                PointF(0.3f, 0.3f),
                PointF(0.5f, 0.7f),
                PointF(0.7f, 0.3f)
        )

        view.currentLine!!.pointList = PathSmoother.smoothPoints(
                polygonPoints,
                view.surfaceSize.width, view.surfaceSize.height,
                view.currentLine!!.pointSize
        )
    }
}
