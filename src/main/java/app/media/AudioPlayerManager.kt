package app.media

import android.media.MediaPlayer
import com.brinelin.vidLight.model.MusicModel
import java.util.ArrayList

class AudioPlayerManager {
    var currentPlayer: MediaPlayer? = null
    val players = ArrayList<MediaPlayer>()
    val musicModels = ArrayList<MusicModel>()

    /**
     * Pauses every player in players. currentPlayer is not touched separately.
     */
    fun pauseAll() {
        for (mp in players) {
            mp?.pause()
        }
    }
}
