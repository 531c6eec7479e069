/*
 * Adapts an optional Kotlin callback to MediaPlayer's seek-complete listener; a null callback is
 * ignored.
 */
package app.video.source

import android.media.MediaPlayer

internal class SeekCompleteListener(private val callback: (() -> Unit)?) : MediaPlayer.OnSeekCompleteListener {

    override fun onSeekComplete(player: MediaPlayer) {
        callback?.invoke()
    }
}
