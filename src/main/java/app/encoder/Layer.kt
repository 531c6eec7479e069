package app.encoder

import android.graphics.Canvas
import android.util.Size

/**
 * One picture source of VideoRecorder; EncodeThread draws it on the encoder's canvas every frame.
 */
abstract class Layer {
    lateinit var size: Size

    abstract fun draw(canvas: Canvas)
}
