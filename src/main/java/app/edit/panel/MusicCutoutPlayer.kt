/*
 * Drives preview playback for the music trim bar. Dragging pauses the player and stops polling;
 * releasing restarts it and polls every 20 ms on the main thread. Range changes turn the bar's
 * fractions into start and end positions. The player, the polling subscription and both positions
 * live on the cutout view, so ProgressTicker and this listener share them.
 */
package app.edit.panel

import android.media.MediaPlayer
import android.widget.TextView
import app.media.AppUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.BottomMusicCutoutView
import com.brinelin.vidLight.ui.view.SeekBarView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class MusicCutoutPlayer(
    private val cutoutView: BottomMusicCutoutView,
) : SeekBarView.SeekListener {

    override fun onDragStart() {
        cutoutView.mediaPlayer?.pause()
        // Disposed so no tick seeks the player while the range is being changed.
        cutoutView.disposable?.dispose()
    }

    override fun onDragEnd() {
        val mediaPlayer = cutoutView.mediaPlayer
        if (mediaPlayer != null) {
            mediaPlayer.start()
            // The new subscription replaces the stored one, and the ticker disposes it once
            // playback stops.
            cutoutView.disposable = Observable.interval(
                20,
                TimeUnit.MILLISECONDS
            )
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    ProgressTicker(mediaPlayer, this),
                    Functions.ERROR_CONSUMER,
                    Functions.EMPTY_ACTION,
                    Functions.emptyConsumer()
                )
        }
    }

    override fun onRateChanged(start: Float, end: Float) {
        val mediaPlayer = cutoutView.mediaPlayer
        if (mediaPlayer != null) {
            // start and end are fractions of the track: for a 200000 ms track, 0.1 and 0.6 give
            // 20000 and 120000, so the label shows 100000 formatted.
            cutoutView.startPosition = (mediaPlayer.duration * start).toInt()
            cutoutView.duration = (mediaPlayer.duration * end).toInt()
            cutoutView.findViewById<TextView>(R.id.tv_current_duration).text =
                AppUtils.formatDuration(cutoutView.duration - cutoutView.startPosition)
            cutoutView.mediaPlayer?.seekTo(cutoutView.startPosition)
        }
    }

    // Loops playback inside the trimmed range and stops polling once the player is paused
    private class ProgressTicker(
        private val player: MediaPlayer,
        private val owner: MusicCutoutPlayer,
    ) : Consumer<Long> {

        override fun accept(tick: Long) {
            // duration holds the end position of the range, not its length.
            if (player.currentPosition >= owner.cutoutView.duration) {
                player.seekTo(owner.cutoutView.startPosition)
            }
            if (!player.isPlaying) {
                owner.cutoutView.disposable?.dispose()
                owner.cutoutView.disposable = null
            }
        }

    }

}
