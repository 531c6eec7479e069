package app.gallery

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.filter.FilterType
import app.media.VideoMetadataReader
import com.brinelin.vidLight.model.MusicModel
import com.brinelin.vidLight.model.VideoEffect

class EditorViewModel : ViewModel() {

    val currentPositionLiveData = MutableLiveData<Int>()
    /**
     * Returns 0 until a position has been set.
     */
    fun getCurrentPosition() = currentPositionLiveData.value ?: 0

    val isRecording = MutableLiveData<Boolean>()
    val aspectRatio = MutableLiveData<AspectRatio>()

    val currentLutFilterLiveData = MutableLiveData<String>()
    val musicList = MutableLiveData<ArrayList<MusicModel>>()

    var videoPath: String = ""
    /**
     * The metadata is read once, on the first getVideoInfo() call. Set videoPath before that,
     * because later changes are not picked up.
     */
    private val videoInfoLazy = lazy {
        VideoMetadataReader.getVideoInfo(videoPath)
    }

    fun getVideoInfo() = videoInfoLazy.value

    val isPlaying = MutableLiveData<Boolean>()
    val playbackEnded = MutableLiveData<Boolean>()

    val pendingSelection = MutableLiveData<FilterType>()

    val currentEffect = MutableLiveData<VideoEffect>()
    val exportPath = MutableLiveData<String>()
    var draftName = ""

    val isRedo = MutableLiveData<Boolean>()

}
