/*
 * Pulls frameCount evenly spaced frames from the video at editModelValue.path, with frameCount
 * taken from durationSeconds(), and saves each one as a small JPEG in the frames directory. It
 * runs as an Observable source: each index is emitted once its frame is handled, and completion
 * follows the last index. Subscribers can therefore refresh one row at a time. All the work runs
 * on the subscribing thread, and every run first empties the directory.
 */
package app.callbacks

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import app.media.AppConfig
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.ui.activity.MainActivity
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.File

class FrameExtractor(private val activity: MainActivity) : ObservableOnSubscribe<Int> {
    override fun subscribe(observableEmitter: ObservableEmitter<Int>) {

        val frameCount: Int = activity.editModelValue.durationSeconds()

        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(activity.editModelValue.path)

        val framesPath: String = AppConfig.framesDir()
        FileUtils.createOrExistsDir(framesPath)
        // Deleting the old files keeps frames from an earlier video out of the strip.
        FileUtils.deleteAllInDir(framesPath)

        // This is integer division: a duration of 10000 with frameCount 10 gives interval 1000, so
        // the microsecond times requested are 0, 1000000 … 9000000.
        val interval: Int = activity.editModelValue.duration / frameCount
        // The shorter side stays at 51dp and the longer side follows the video's aspect ratio. If
        // 51dp is 153px, a 1000x2000 video gives 153x306 and a 2000x1000 video gives 306x153.
        var frameWidth = SizeUtils.dp2px(51f)
        var frameHeight = frameWidth
        val videoRatio = activity.editModelValue.size.height.toDouble() / activity.editModelValue.size.width
        if (videoRatio > 1) {
            frameHeight = (frameHeight * videoRatio).toInt()
        } else {
            frameWidth = (frameWidth / videoRatio).toInt()
        }
        // One index per strip row, 0 until frameCount; the last falls at (frameCount - 1) *
        // interval.
        for (i in 0 until frameCount) {
            // OPTION_CLOSEST_SYNC returns the nearest sync frame, which can lie away from the
            // exact requested time.
            val frameAtTime = retriever.getFrameAtTime(i * interval * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            // A null frame writes no file, but its index is still emitted, so subscribers see
            // every index.
            if (frameAtTime != null) {
                val fileName = AppConfig.framePath(i)
                FileUtils.createOrExistsFile(fileName)
                val resizedBitmap = Bitmap.createScaledBitmap(frameAtTime, frameWidth, frameHeight, false)
                ImageUtils.save(resizedBitmap, File(fileName), Bitmap.CompressFormat.JPEG)
            }
            observableEmitter.onNext(i)
        }
        observableEmitter.onComplete()
        retriever.release()

    }

}
