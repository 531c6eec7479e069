package app.gallery

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.filter.FilterType
import app.media.VideoMetadataReader
import com.brinelin.vidLight.model.MusicModel
import com.brinelin.vidLight.model.VideoEffect

class EditorViewModel : ViewModel() {

    val selectedIndex = MutableLiveData<Int>()
    /**
     * Returns 0 until an index has been set.
     */
    fun getSelectedIndex() = selectedIndex.value ?: 0

    val isRecording = MutableLiveData<Boolean>()
    val aspectRatio = MutableLiveData<AspectRatio>()

    val filePath = MutableLiveData<String>()
    val musicList = MutableLiveData<ArrayList<MusicModel>>()

    var projectName: String = ""
    /**
     * The metadata is read once, on the first getEditorState() call. Set projectName before that,
     * because later changes are not picked up.
     */
    private val stateLazy = lazy {
        VideoMetadataReader.getVideoInfo(projectName)
    }

    fun getEditorState() = stateLazy.value

    val isLoading = MutableLiveData<Boolean>()
    val isSaving = MutableLiveData<Boolean>()

    val pendingSelection = MutableLiveData<FilterType>()

    val currentEffect = MutableLiveData<VideoEffect>()
    val exportPath = MutableLiveData<String>()
    var draftName = ""

    val isEnabled = MutableLiveData<Boolean>()

}
