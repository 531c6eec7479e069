/*
 * Emits seven thumbnails taken from the retriever at times intervalSec apart. Each thumbnail is
 * scaled to width by height and then cut to cropWidth by cropHeight. The cut is offset along
 * whichever axis is too long for the crop ratio.
 */
package app.callbacks

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.brinelin.vidLight.ui.activity.TrimmerActivity
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/** Produces cropped thumbnail frames at fixed intervals */
class FrameExtractSource(
    private val activity:TrimmerActivity,
    private val retriever:MediaMetadataRetriever,
    private val intervalSec:Int,
    private val width:Int,
    private val height:Int,
    private val cropWidth:Int,
    private val cropHeight:Int,
    private val cropOffset:Int
):ObservableOnSubscribe<Bitmap>{
    override fun subscribe(emitter:ObservableEmitter<Bitmap>){
        for(idx in 0..6){
            // Frames are skipped once the subscription is disposed; the loop still runs all seven
            // steps.
            if(!emitter.isDisposed){
                // The time argument is intervalSec*idx*1000 as a Long, so intervalSec=2 gives 0,
                // 2000, 4000 up to 12000 for idx 0 to 6. If no frame comes back, the !! throws,
                // and RxJava's create turns that into onError for the subscriber.
                val frame=retriever.getFrameAtTime(intervalSec*idx*1000L,MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                val scaled=Bitmap.createScaledBitmap(frame !!,width,height,false)
                // cropHeight is turned into a float so the ratio is not cut down by integer
                // division. With a crop of 90 by 160 the ratio is 0.5625, and a source with
                // aspectRatio 1.78 takes the first branch. The first branch shifts the crop right
                // by cropOffset, and the second shifts it down. The crop must fit inside the
                // scaled bitmap, or createBitmap throws.
                val cropped=if(activity.aspectRatio>cropWidth/cropHeight.toFloat()){
                    Bitmap.createBitmap(scaled,cropOffset,0,cropWidth,cropHeight)
                } else{
                    Bitmap.createBitmap(scaled,0,cropOffset,cropWidth,cropHeight)
                }
                emitter.onNext(cropped)
            }
        }
    }
}
