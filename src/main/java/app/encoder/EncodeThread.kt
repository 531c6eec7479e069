package app.encoder

import android.graphics.Color
import android.os.Build
import android.util.Log
import android.util.Size
import android.view.Surface

/**
 * Draws layer on the encoder's input surface at the frame rate until stopRequested is set (under
 * this thread's monitor) or the surface goes away; onFrame runs after each posted frame.
 */
class EncodeThread(
    private val surface: Surface,
    private val layer: Layer,
    private val size: Size,
    private val onFrame: () -> Unit
) : Thread("EncodeThread") {

    var stopRequested = false

    override fun run() {
        try {
            while (!synchronized(this) { stopRequested }) {
                val canvas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    surface.lockHardwareCanvas()
                } else {
                    surface.lockCanvas(null)
                }
                try {
                    canvas.drawColor(Color.BLACK)
                    layer.draw(canvas)
                } finally {
                    surface.unlockCanvasAndPost(canvas)
                }
                onFrame()
                sleep(1000L / InputSurface.FRAME_RATE)
            }
        } catch (e: Exception) {
            // The encoder released its surface, or the thread was interrupted: nothing more to draw.
            Log.w("EncodeThread", "stopped drawing ${size.width}x${size.height}: $e")
        }
    }
}
