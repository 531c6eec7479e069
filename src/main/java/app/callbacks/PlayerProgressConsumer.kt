/*
 * Syncs the trimmer's current-time label and pointer with the player on each received tick and
 * ignores the tick value. The label is relative to startPosition: a player position of 5500 with
 * startPosition 2000 shows formatDuration(3500). The pointer uses the absolute position. When
 * there is no player yet, the call returns early.
 */
package app.callbacks

import android.widget.TextView
import app.media.AppUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.TrimmerActivity
import com.brinelin.vidLight.ui.view.CutoutDurationView
import com.google.android.exoplayer2.ui.PlayerView
import io.reactivex.functions.Consumer

class PlayerProgressConsumer<T>(private val activity: TrimmerActivity) : Consumer<T> {
    override fun accept(t: T) {
        val player = activity.findViewById<PlayerView>(R.id.player_view).player ?: return
        // update player progress
        activity.findViewById<TextView>(R.id.tv_current_duration).text = AppUtils.formatDuration((player.getCurrentPosition() - activity.startPosition).toInt())
        activity.findViewById<CutoutDurationView>(R.id.cutout_duration_view).setPointerLocation(player.getCurrentPosition().toFloat())

        // Once the position reaches endPosition, playback is paused, so it stops at the end of the
        // trimmed range.
        if (player.getCurrentPosition() >= activity.endPosition.toInt()) {
            player.playWhenReady = false
        }
    }
}
