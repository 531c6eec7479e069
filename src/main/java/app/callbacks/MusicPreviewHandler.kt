/*
 * Handles taps on a music item in the import screen. A tap on the item already selected (same URI)
 * toggles play and pause on the existing player. A tap on a different, valid item reuses or
 * creates the player, loads the new URI and starts it asynchronously via MediaStartListener.
 */
package app.callbacks

import android.media.MediaPlayer
import app.media.AppUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.VideoMaterialInfo
import com.brinelin.vidLight.ui.activity.ImportMusicActivity

/** Toggles playback of the selected item or starts playing a newly tapped one */
class MusicPreviewHandler(
    private val owner:ImportMusicActivity
):(VideoMaterialInfo) -> Unit{
    override fun invoke(video:VideoMaterialInfo){
        // Only a URI match with the previous selection counts as the same item, and it returns
        // early without touching the data source.
        owner.selectedVideo?.let{prev->
            if(prev.uri==video.uri){
                with(owner.mediaPlayer){
                    // If there is no player, pause is skipped and the safe-call start does
                    // nothing, so the tap has no effect.
                    if(this != null && isPlaying){
                        pause()
                    } else{
                        this?.start()
                    }
                }
                return
            }
        }
        if(AppUtils.isVideoValid(video.uri)){
            val uri=video.uri
            // A single MediaPlayer is kept on the activity and reused across selections.
            if(owner.mediaPlayer == null){
                owner.mediaPlayer=MediaPlayer()
            }
            owner.mediaPlayer?.apply{
                // Reset is needed before setDataSource on a player that already held another
                // source. Playback begins only when prepareAsync completes and the listener starts
                // it.
                reset()
                isLooping=true
                setOnPreparedListener(MediaStartListener(owner))
                setDataSource(owner,uri)
                prepareAsync()
            }
            // The selection is recorded only on the valid path, so an invalid tap leaves the
            // previous item selected.
            owner.selectedVideo=video
        } else{
            AppUtils.showToast(owner,R.string.exception_other)
        }
    }
}
