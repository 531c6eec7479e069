package app.video.source

import android.media.MediaPlayer

/**
 * Forwards playback completion to the provider's completionCallback, if one is set.
 */
internal class CompletionListener(private val player: VideoFrameProvider): MediaPlayer.OnCompletionListener {
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        player.completionCallback?.invoke()
    }
}
