/*
 * Loads one image file as a layer for a frame of the requested size. The constructor reads only
 * the file's bounds to pick a decode sample size and reads the EXIF orientation into a matrix. It
 * then decodes and orients the bitmap on a new thread, which calls either decodeFailed or
 * bitmapCreateComplete. draw scales the oriented bitmap to cover the canvas and centres it, and
 * draws nothing until that thread has stored scaledBitmap.
 */
package app.encoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.media.ExifInterface
import android.util.Size
import java.io.File
import java.io.IOException

class ImageLayer(
    path: String,
    size: Size,
    decodeFailed: (Exception) -> Unit,
    bitmapCreateComplete: () -> Unit
) : Layer() {

    private var rawBitmap: Bitmap? = null
    private var scaledBitmap: Bitmap? = null

    private val imagePath: String
    private val bitmapWidth: Int
    private val bitmapHeight: Int
    private val rotationMatrix: Matrix
    private val drawFilter: PaintFlagsDrawFilter
    private val paint: Paint

    init {
        imagePath = path
        this.size = size

        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // Bounds-only pass: no pixels are allocated, only outWidth and outHeight are filled in.
        BitmapFactory.decodeFile(imagePath, options)
        options.inScaled = false

        // Calculate inSampleSize
        val reqWidth = size.width
        val reqHeight = size.height

        val height = options.outHeight
        val width = options.outWidth
        // Divides the shorter source side by the matching request: a 4000x3000 photo for 1280x720
        // gives round(3000/720) = 4, so it is read at about 1000x750.
        val sampleSize = if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                Math.round(height.toFloat() / reqHeight)
            } else {
                Math.round(width.toFloat() / reqWidth)
            }
        } else 1

        // Rounding can reach 0: a 1500x1000 image for 1280x3000 gives round(1000/3000) = 0, which
        // is clamped to 1.
        options.inSampleSize = if (sampleSize <= 0) 1 else sampleSize
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        options.inJustDecodeBounds = false
        options.inDither = false

        // These are the full-resolution bounds, not the sampled size; draw's re-decode reads the
        // file unsampled and crops to exactly these.
        bitmapWidth = options.outWidth
        bitmapHeight = options.outHeight

        options.inJustDecodeBounds = false
        val file = File(imagePath)

        // Stays the identity when the tag is missing (default 0), normal, or unreadable, since the
        // catch only logs.
        rotationMatrix = Matrix()
        try {
            val exif = ExifInterface(file.path)
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotationMatrix.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotationMatrix.setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotationMatrix.setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> rotationMatrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    rotationMatrix.setRotate(180f)
                    rotationMatrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    rotationMatrix.setRotate(90f)
                    rotationMatrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    rotationMatrix.setRotate(-90f)
                    rotationMatrix.postScale(-1f, 1f)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Once set on the canvas in draw, this adds bitmap filtering to every paint, so the scaled
        // image is smoothed.
        drawFilter = PaintFlagsDrawFilter(
            0,
            Paint.FILTER_BITMAP_FLAG
        )
        paint = Paint().apply {
            isFilterBitmap = true
        }

        // Decode and orient the bitmap on a background thread
        Thread {
            // Decoded with the inSampleSize worked out above, so a large photo is read reduced.
            rawBitmap = BitmapFactory.decodeFile(imagePath, options)
            // A file that is no image decodes to null, which is reported instead of recorded.
            if (rawBitmap == null) return@Thread decodeFailed(IOException("Cannot decode $imagePath"))
            // Applies the orientation with filtering; a 90-degree turn swaps the sides, so
            // 1000x750 becomes 750x1000.
            scaledBitmap = Bitmap.createBitmap(
                rawBitmap!!,
                0,
                0,
                rawBitmap!!.width,
                rawBitmap!!.height,
                rotationMatrix,
                true
            )
            bitmapCreateComplete()
        }.start()
    }

    override fun draw(canvas: Canvas) {
        // A square canvas fits the bitmap's shorter side, a landscape canvas matches widths and a
        // portrait one matches heights; with no bitmap yet the ratio is 1. A 750x1000 bitmap on
        // 1280x720 gets 1280/750 ≈ 1.71, so its height overflows and is cropped.
        val ratio: Float = scaledBitmap?.let {
            if (canvas.width == canvas.height) {
                if (it.width <= it.height) {
                    canvas.width.toFloat() / it.width
                } else {
                    canvas.height.toFloat() / it.height
                }
            } else if (canvas.width > canvas.height) {
                canvas.width.toFloat() / it.width
            } else {
                canvas.height.toFloat() / it.height
            }
        } ?: 1f

        // Save the current canvas state
        canvas.save()
        canvas.scale(
            ratio,
            ratio,
            (canvas.width / 2).toFloat(),
            (canvas.height / 2).toFloat()
        )

        // Filter bitmaps when they are scaled
        canvas.drawFilter = drawFilter

        // A recycled bitmap is decoded again on the drawing thread at full resolution, without the
        // sample size, and re-oriented.
        if (scaledBitmap?.isRecycled == true) {
            rawBitmap = BitmapFactory.decodeFile(imagePath)
            scaledBitmap = Bitmap.createBitmap(
                rawBitmap!!,
                0,
                0,
                bitmapWidth,
                bitmapHeight,
                rotationMatrix,
                true
            )
        }

        scaledBitmap?.let {
            // These offsets centre the unscaled bitmap and go negative when it is larger than the
            // canvas.
            canvas.drawBitmap(
                it,
                ((canvas.width - it.width) / 2).toFloat(),
                ((canvas.height - it.height) / 2).toFloat(),
                paint
            )
        }
        canvas.restore()
    }
}
