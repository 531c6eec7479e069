package app.callbacks

import com.brinelin.vidLight.model.VideoMaterialInfo
import com.brinelin.vidLight.ui.activity.ImportMusicActivity
import io.reactivex.functions.Consumer

/** Passes the emitted path on to the music import */
class MusicImportConsumer(
    private val activity:ImportMusicActivity,
    private val videoName:String,
    private val info:VideoMaterialInfo
):Consumer<String>{
    override fun accept(copiedPath:String){
        // The emitted path follows the video name, together with the material's duration.
        ImportMusicActivity.importMusic(activity,videoName,copiedPath,info.videoDuration)
    }
}
