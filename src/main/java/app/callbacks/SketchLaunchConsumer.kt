/*
 * Saves a received Bitmap as a PNG at sketchBitmapPath() and starts SketchActivity with request
 * code 10. The value must be a Bitmap. Only the file path goes in the "bitmap_path" extra, so the
 * image stays out of the Intent, whose Binder transaction size is limited.
 */
package app.callbacks

import android.content.Intent
import android.graphics.Bitmap
import app.media.AppConfig
import com.blankj.utilcode.util.ImageUtils
import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.activity.SketchActivity
import io.reactivex.functions.Consumer

class SketchLaunchConsumer<T>(private val activity: MainActivity) : Consumer<T> {
    override fun accept(t: T) {
        ImageUtils.save(t as Bitmap, AppConfig.sketchBitmapPath(), Bitmap.CompressFormat.PNG)
        val path = AppConfig.sketchBitmapPath()
        val intent = Intent(activity, SketchActivity::class.java)
        intent.putExtra("bitmap_path", path)
        activity.startActivityForResult(intent, 10)
    }
}
