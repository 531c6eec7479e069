/*
 * Takes the bitmap produced for a sketch, saves it as a PNG, and opens SketchEditActivity with the
 * file path and the keyframe's line list.
 */
package app.callbacks

import android.content.Intent
import android.graphics.Bitmap
import app.media.AppConfig
import app.render.model.LineKeyframe
import com.blankj.utilcode.util.ImageUtils
import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.activity.SketchEditActivity
import io.reactivex.functions.Consumer

class SketchEditLaunchConsumer<T>(
    private val activity: MainActivity,
    private val sketchData: LineKeyframe
) : Consumer<T> {
    override fun accept(bitmap: T) {
        // The value is cast to Bitmap, so any other type throws here before anything is saved or
        // launched.
        ImageUtils.save(bitmap as Bitmap, AppConfig.sketchBitmapPath(), Bitmap.CompressFormat.PNG)
        val path = AppConfig.sketchBitmapPath()
        val lines = sketchData.lineList
        val intent = Intent(activity, SketchEditActivity::class.java)
        intent.putExtra("bitmap_path", path)
        intent.putParcelableArrayListExtra("line_list", lines)
        // The editor's result returns to the activity's onActivityResult under request code 11.
        activity.startActivityForResult(intent, 11)
    }
}
