package app.music.edit

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class VideoFrameEmitter(
    private val lastIndex: Int,
    private val retriever: MediaMetadataRetriever,
    private val intervalUs: Long,
    private val frameWidth: Int,
    private val frameHeight: Int,
    private val cropWidth: Int
) : ObservableOnSubscribe<Bitmap> {

    /**
     * Takes lastIndex + 1 frames at i * intervalUs. Example: lastIndex 9 with 1_000_000 us gives 0
     * s to 9 s. onComplete() is called even when lastIndex is negative.
     */
    override fun subscribe(emitter: ObservableEmitter<Bitmap>) {
        if (lastIndex >= 0) {
            (0..lastIndex).forEach { i ->
                val frameTimeUs = i * intervalUs

                // From API 27 the retriever scales the frame itself, keeping its aspect ratio, so
                // it is brought to frameWidth x frameHeight as well. Older APIs decode full size
                // and then scale.
                val rawFrame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    retriever.getScaledFrameAtTime(
                        frameTimeUs,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        frameWidth,
                        frameHeight
                    )?.let { Bitmap.createScaledBitmap(it, frameWidth, frameHeight, false) }
                } else {
                    retriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { rawFrame ->
                        Bitmap.createScaledBitmap(rawFrame, frameWidth, frameHeight, false)
                    }
                }

                // Cut the horizontal center of the scaled frame
                val bitmap = rawFrame?.let { rawFrame ->
                    Bitmap.createBitmap(
                        rawFrame,
                        (frameWidth - cropWidth) / 2,
                        (frameHeight - frameHeight) / 2,
                        cropWidth,
                        frameHeight
                    )
                }
                // Null frames are skipped. The crop x is (frameWidth - cropWidth) / 2, for example
                // 160 and 90 give 35, and y is always 0. createBitmap throws if cropWidth >
                // frameWidth.
                bitmap?.apply { emitter.onNext(this) }
            }
        }
        emitter.onComplete()
    }

}
