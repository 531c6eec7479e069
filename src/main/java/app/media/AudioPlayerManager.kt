package app.media

import android.media.MediaPlayer
import com.brinelin.vidLight.model.MusicModel
import java.util.ArrayList

class AudioPlayerManager {
    var currentPlayer: MediaPlayer? = null
    val players = ArrayList<MediaPlayer?>()
    val musicModels = ArrayList<MusicModel>()

    /**
     * Pauses every player in players. currentPlayer is not touched separately.
     */
    fun pauseAll() {
        for (mp in players) {
            mp?.pause()
        }
    }

    /**
     * Stops and releases every player and currentPlayer. musicModels are kept for the export mix.
     */
    fun close() {
        for (mp in players) {
            mp?.stop()
            mp?.release()
        }
        players.clear()
        currentPlayer?.stop()
        currentPlayer?.release()
        currentPlayer = null
    }
}
