/*
 * Maps an input video path to an observable that trims it into a sibling file. The output path is
 * first stored in the shared reference, the video's metadata and size are read, and the temp and
 * output files are created. The muxer that does the work then runs on the io scheduler when
 * subscribed.
 */
package app.callbacks

import app.media.AppConfig
import app.media.VideoAudioMuxer
import app.media.VideoMetadataReader
import com.blankj.utilcode.util.FileUtils
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicReference

/** Sets the trimmed output path and builds the trimming observable */
class VideoTrimFunction(
    private val pathRef:AtomicReference<String?>,
    private val startMs:Long,
    private val endMs:Long
):Function<String,Observable<Int>>{
    override fun apply(inputPath:String):Observable<Int>{
        // Every ".mp4" in the path is replaced, so /v/clip.mp4 becomes /v/clip_trimmer.mp4. A path
        // without ".mp4" stays the same. The stored path is the one a completion handler reading
        // this reference later checks.
        pathRef.set(inputPath.replace(".mp4", "_trimmer.mp4"))
        // This global flag on the reader is switched off before reading and is not restored here.
        VideoMetadataReader.enabled=false
        // The metadata read runs right away in apply, on the caller's thread, and not on the io
        // scheduler.
        val info=VideoMetadataReader.getVideoInfo(inputPath)
        val width=info.size.width
        val height=info.size.height
        val dest=pathRef.get()
        val temp=AppConfig.tempFilePath("temp.mp4")
        FileUtils.createOrExistsFile(temp)
        FileUtils.createOrExistsFile(dest)
        // endMs is passed before startMs, matching the muxer's parameter order. The temp file and
        // the output path both go to the muxer.
        return Observable.create(VideoAudioMuxer(info,endMs,startMs,temp,width,height,dest)).subscribeOn(Schedulers.io())
    }
}
