/*
 * Starts playback once the player is prepared.
 */
package app.callbacks

import android.media.MediaPlayer
import com.brinelin.vidLight.ui.activity.ImportMusicActivity

/** Starts media after prepare */
class MediaStartListener(private val activity:ImportMusicActivity):MediaPlayer.OnPreparedListener{
    override fun onPrepared(mp:MediaPlayer){
        // Starts the activity's current player, not the mp argument. If that field is null,
        // nothing plays.
        activity.mediaPlayer?.start()
    }
}
