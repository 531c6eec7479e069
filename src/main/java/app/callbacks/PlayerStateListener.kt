/*
 * Keeps the share screen's seek bar and time labels in step with an ExoPlayer. On READY it sets
 * the bar's range and the total time. It then either starts a 20 ms ticker that copies the
 * playhead into the bar and label, or stops the ticker when play isn't requested. On ENDED it
 * rewinds to the start and leaves the player paused. The ticker lives in activity.disposable,
 * which the activity shares, and updates continue until it is disposed.
 */
package app.callbacks

import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import app.media.AppUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.ShareActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class PlayerStateListener(private val activity: ShareActivity, private val player: SimpleExoPlayer) : Player.EventListener {
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            // Max and progress both come from player milliseconds, so bar positions map straight
            // onto playback time. This step runs whenever the callback reports READY,
            // playWhenReady changes included.
            activity.findViewById<SeekBar>(R.id.seek_bar_progress).max = player.getDuration().toInt()
            activity.findViewById<TextView>(R.id.tv_total_duration).text = AppUtils.formatDuration(player.duration.toInt())
            if (playWhenReady) {
                // Views are updated on the main thread because Android allows view changes only
                // there. A ticker left from an earlier READY is stopped first.
                activity.disposable?.dispose()
                // Ticks come 20 ms apart, about 50 per second. The tick count is ignored and only
                // the current position is read.
                activity.disposable = Observable.interval(20L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<Long?> {
                        override fun accept(aLong: Long?) {
                            activity.findViewById<SeekBar>(R.id.seek_bar_progress).progress = player.getCurrentPosition().toInt()
                            activity.findViewById<TextView>(R.id.tv_current_duration).text = AppUtils.formatDuration(player.currentPosition.toInt())
                        }
                    })
            } else {
                activity.disposable?.dispose()
                // Setting the field to null records that no ticker is running.
                activity.disposable = null
            }
        } else if (playbackState == Player.STATE_ENDED) {
            // Reset progress and controls when playback has ended.

            activity.findViewById<SeekBar>(R.id.seek_bar_progress).progress = 0
            // Seeking to 0 and clearing playWhenReady leave the video paused at its start, and the
            // controller button's selected state is cleared to match.
            activity.findViewById<PlayerView>(R.id.player_view).player?.seekTo(0)
            activity.findViewById<ImageButton>(R.id.ib_video_controller).isSelected = false
            activity.findViewById<PlayerView>(R.id.player_view).player?.playWhenReady = false
        }
    }
}
