/*
 * Owns a MediaPlayer and finishes its setup once asynchronous preparation completes. onPrepared
 * reads the duration, attaches the Surface, starts playback, applies the start seek only once, and
 * pauses unless autoPlay is set. Errors are logged, not thrown.
 */
package app.video.source

import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import android.view.Surface

class VideoFrameProvider(var videoPath: String, val surface: Surface, var startSeekTime: Int): MediaPlayer.OnPreparedListener {
    val mediaPlayer = MediaPlayer()
    /**
     * Holds 1000 until onPrepared reads the player's duration.
     */
    var duration = 1000
    var isPlaying = false

    // Properties
    var autoPlay = true
    var looping = true

    // Invoked when playback completes
    var completionCallback: (() -> Unit)? = null

    var startTime = 0L
    var readyTime = 0L


    override fun onPrepared(mp: MediaPlayer) {
        // 播放视频
        try {

            duration = mediaPlayer.duration
            mediaPlayer.setSurface(surface)

            // android 8.0+
            fun seekTo(){
                if(startSeekTime != 0){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26 and later, SEEK_CLOSEST_SYNC seeks to the sync frame nearest
                        // the start time; older versions use the plain millisecond seek.
                        mediaPlayer.seekTo(startSeekTime.toLong(), MediaPlayer.SEEK_CLOSEST_SYNC)
                    } else {
                        mediaPlayer.seekTo(startSeekTime)
                    }
                }
                // Resetting the value means a later call of this helper does no seek.
                startSeekTime = 0
            }

            // Start
            mediaPlayer.start()
            seekTo()

            // Milliseconds from startTime, which the caller sets before prepareAsync, to the end
            // of preparation.
            readyTime = System.currentTimeMillis() - startTime
            Log.d("VideoFrameProvider", "onPrepared: readyTime: ${readyTime}")
            // Auto Play
            if(!autoPlay){
                // With autoPlay off, the player is started, seeked and then paused at once, and
                // isPlaying stays false.
                mediaPlayer.pause()
            }else{
                isPlaying = true
            }
        }catch (ex: Exception){
            Log.e("VideoFrameProvider", "onPrepared: ${ex.localizedMessage}")
        }
    }

    fun getCurrentPosition(): Int{
        try {
            // Any exception from the player, such as after release, gives 0.
            return mediaPlayer.currentPosition
        }catch (ex: Exception){
            Log.e("VideoFrameProvider", "currentPosition: ${ex.localizedMessage}")
        }
        return 0
    }

    fun release() {
        try {
            mediaPlayer.release()
        }catch (ex: Exception){
            Log.e("VideoFrameProvider", "release: ${ex.localizedMessage}")
        }
    }
}
