/*
 * Shows a row of aspect-ratio image views that write each picked ratio straight into an
 * activity-scoped EditorViewModel, so the pick applies at once as a preview. One
 * RatioClickListener class, keyed by an integer index, handles all clicks and updates the model
 * and the highlighted view through the companion's helpers. Each time the fragment is shown or
 * hidden it records the model's current ratio. Confirm keeps the previewed ratio and logs it,
 * while close writes the recorded ratio back. initViewModel must have run before any click, since
 * the listeners read the lateinit viewModel.
 */
package app.music.edit

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import app.analytics.AnalyticsLogger
import app.gallery.AspectRatio
import app.gallery.EditorViewModel
import com.brinelin.vidLight.R
import kotlinx.android.synthetic.main.fragment_canvas_ratio.*

class CanvasRatioFragment : BaseFragment() {

    // Ratio in effect when the panel was shown, restored on close
    private var selectedRatio : AspectRatio = AspectRatio.RATIO_1_1

    // Filled in bindListeners in the same order as listener indices 0–6, and the close branch
    // relies on position i holding the view for the i-th ratio in its order list.
    private val ratioViews = ArrayList<View>()

    private lateinit var viewModel: EditorViewModel

    override fun getLayoutId(): Int = R.layout.fragment_canvas_ratio

    override fun initViews() {
        // Matches the RATIO_1_1 default of selectedRatio, so the highlight and the recorded ratio
        // agree before the model holds a value.
        iv_1_1.isSelected = true
    }

    override fun bindListeners() {
        ratioViews.addAll(
            listOf<ImageView>(
                iv_origin,
                iv_1_1,
                iv_4_5,
                iv_3_4,
                iv_4_3,
                iv_16_9,
                iv_9_16
            )
        )

        // Indices 0–6 pick a ratio, 7 confirms and 8 closes. Each listener keeps the fragment so
        // it can reach the view model and ratioViews.
        iv_origin.setOnClickListener(RatioClickListener(0,this))
        iv_1_1.setOnClickListener(RatioClickListener(1,this))
        iv_4_5.setOnClickListener(RatioClickListener(2,this))
        iv_3_4.setOnClickListener(RatioClickListener(3,this))
        iv_4_3.setOnClickListener(RatioClickListener(4,this))
        iv_16_9.setOnClickListener(RatioClickListener(5,this))
        iv_9_16.setOnClickListener(RatioClickListener(6,this))
        iv_confirm.setOnClickListener(RatioClickListener(7,this))
        iv_close.setOnClickListener(RatioClickListener(8,this))
    }

    override fun initViewModel() {
        // Scoped to the activity, so every fragment of the same activity that asks for
        // EditorViewModel gets this same instance.
        viewModel = ViewModelProvider(requireActivity(), ViewModelProvider.NewInstanceFactory())
            .get(EditorViewModel::class.java)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs on both hide and show, and the value recorded on show is the one close restores. A
        // null ratio in the model falls back to RATIO_1_1.
        selectedRatio = viewModel.aspectRatio.value ?: AspectRatio.RATIO_1_1
    }

    companion object{
        private fun selectRatioView(fragment: CanvasRatioFragment, view: View){
            // Picking a ratio also stops playback.
            getViewModel(fragment).isPlaying.value = false

            fragment.ratioViews.forEach {
                // Only the clicked view stays selected: clicking iv_4_3 deselects the other six.
                it.isSelected = it == view
            }
        }

        private fun getViewModel(fragment: CanvasRatioFragment): EditorViewModel{
            // Lets the nested listener reach the private lateinit field. It throws if
            // initViewModel has not run yet.
            return fragment.viewModel
        }
    }

    class RatioClickListener(private val index: Int, private val fragment: CanvasRatioFragment) :View.OnClickListener{
        override fun onClick(v: View) {
            run {
                when (index) {
                    0 -> {
                        getViewModel(fragment).aspectRatio.value = AspectRatio.RATIO_ORIGIN
                        selectRatioView(fragment, v)
                    }
                    1 -> {
                        getViewModel(fragment).aspectRatio.value = AspectRatio.RATIO_1_1
                        selectRatioView(fragment, v)
                    }
                    2 -> {
                        getViewModel(fragment).aspectRatio.value = AspectRatio.RATIO_4_5
                        selectRatioView(fragment, v)
                    }
                    3 -> {
                        getViewModel(fragment).aspectRatio.value = AspectRatio.RATIO_3_4
                        selectRatioView(fragment, v)
                    }
                    4 -> {
                        getViewModel(fragment).aspectRatio.value = AspectRatio.RATIO_4_3
                        selectRatioView(fragment, v)
                    }
                    5 -> {
                        getViewModel(fragment).aspectRatio.value = AspectRatio.RATIO_16_9
                        selectRatioView(fragment, v)
                    }
                    6 -> {
                        getViewModel(fragment).aspectRatio.value = AspectRatio.RATIO_9_16
                        selectRatioView(fragment, v)
                    }
                    7 -> {
                        getViewModel(fragment).isRecording.value = false

                        // Confirm leaves the previewed ratio in the model and logs its enum name
                        // under CanvasName. Nothing is logged while the ratio is null.
                        getViewModel(fragment).aspectRatio.value?.let {
                            val canvasName = it.name
                            val localHashMap = HashMap<String, Any>()
                            localHashMap["CanvasName"] = canvasName
                            AnalyticsLogger.logEvent("CanvasSelectedClick", localHashMap)
                        }
                    }
                    8 -> {
                        // Close writes the captured ratio back, undoing any ratios previewed while
                        // the panel was open, and highlights its view again (ratioViews' order).
                        getViewModel(fragment).aspectRatio.value = fragment.selectedRatio
                        val order = listOf(AspectRatio.RATIO_ORIGIN, AspectRatio.RATIO_1_1, AspectRatio.RATIO_4_5,
                            AspectRatio.RATIO_3_4, AspectRatio.RATIO_4_3, AspectRatio.RATIO_16_9, AspectRatio.RATIO_9_16)
                        // If RATIO_4_5 was recorded, order index 2 matches, so iv_4_5 is the only
                        // view left selected.
                        fragment.ratioViews.forEachIndexed { i, view -> view.isSelected = order[i] == fragment.selectedRatio }
                        getViewModel(fragment).isRecording.value = false
                    }
                }
            }
        }
    }
}
