/*
 * Drives the effect editing screen. Two tabs switch between an effect list and a LUT filter list,
 * and holding an effect paints a colored range on a timeline of video thumbnails while playback
 * runs. The fragment shares an activity-scoped EditorViewModel with the player: positions flow
 * into currentPositionLiveData, whose observer moves the timeline, and playbackEnded puts the
 * screen into its end state. Ranges live in the frame view as covers plus rangeStack and
 * coverStack, which ControlClickListener uses for undo and redo. viewModel is read everywhere
 * after initViewModel. Adapter listeners attach only if initViews has already created the
 * adapters, because bindListeners skips null adapters.
 */
package app.music.edit

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.editor.ui.EffectListAdapter
import app.editor.ui.FilterAdapter
import app.filter.FilterType
import app.gallery.EditorViewModel
import app.media.AppUtils
import app.media.DismissDialogListener
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.FilterModel
import com.brinelin.vidLight.ui.view.VideoFrameView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class EffectFragment : BaseFragment() {

    private lateinit var viewModel: EditorViewModel
    /**
     * Last effect type selected. onEffectSelected compares against it to detect the same effect
     * being picked again.
     */
    private var selectedType: FilterType? = null
    /**
     * Playback position at the last stopTracking. A repeat pick of the same effect at or after
     * this position reuses the previous color.
     */
    var savedPosition: Int = 0
    /**
     * Read and cleared by the currentPositionLiveData observer. onEffectSelected also clears it.
     */
    var seeking: Boolean = false
    /**
     * True once the playhead reaches the full duration or playbackEnded emits. While it is set, a
     * new effect only shows the dialog, and seeks are pinned to the duration.
     */
    var atEnd: Boolean = false
    /**
     * Set on each effect selection and cleared by stopTracking. If it is still set when
     * playbackEnded emits, the dialog is shown.
     */
    var hasChanges: Boolean = false
    /**
     * Names of every effect type selected here, with duplicates merged by the set. The confirm
     * control logs the whole set, and the shown code never removes from it.
     */
    val filterNameSet = HashSet<String>()

    /**
     * Lazy because it needs a context. It is first built when a tab is styled, which happens after
     * the view exists.
     */
    private val selectedIcon by lazy {
        ContextCompat.getDrawable(
            requireContext(),
            R.drawable.icon_effect_draw_mask
        )
    }

    // Transparent drawable with the same size as the selected indicator
    private val unselectedIcon by lazy {
        // With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight without
        // allocating pixels. The new ARGB_8888 bitmap starts fully transparent.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(resources, R.drawable.icon_effect_draw_mask, options)
        BitmapDrawable(
            resources,
            Bitmap.createBitmap(
                options.outWidth,
                options.outHeight,
                Bitmap.Config.ARGB_8888
            )
        )
    }
    /**
     * FilterTypesProvider is the lazy initializer, so the list holds every FilterType constant in
     * declaration order.
     */
    private val filterTypes by lazy(FilterTypesProvider())

    var effectAdapter: EffectListAdapter? = null
    var filterAdapter: FilterAdapter? = null

    override fun initViewModel() {
        // Scoping to the activity shares one EditorViewModel with the other fragments of the same
        // activity. NewInstanceFactory needs EditorViewModel to have a no-argument constructor.
        viewModel = ViewModelProvider(requireActivity(), ViewModelProvider.NewInstanceFactory())
            .get(EditorViewModel::class.java)
        // A null playbackEnded value counts as not at the end.
        atEnd = viewModel.playbackEnded.value ?: false
    }

    /**
     * Returns the lateinit field. Calling it before initViewModel throws
     * UninitializedPropertyAccessException.
     */
    fun requireViewModel(): EditorViewModel = viewModel

    /**
     * The selected state works as the enabled look. Undo is lit while rangeStack has entries, and
     * redo while coverStack has entries.
     */
    fun updateUndoRedo() {
        requireView().findViewById<ImageView>(R.id.iv_undo).isSelected = requireView().findViewById<VideoFrameView>(R.id.frame_view).rangeStack.isNotEmpty()
        requireView().findViewById<ImageView>(R.id.iv_redo).isSelected = requireView().findViewById<VideoFrameView>(R.id.frame_view).coverStack.isNotEmpty()
    }

    @SuppressLint("SetTextI18n")
    override fun bindListeners() {
        requireView().findViewById<TextView>(R.id.tv_effect)
            .setOnClickListener(ControlClickListener(0, this))
        requireView().findViewById<TextView>(R.id.tv_filter)
            .setOnClickListener(ControlClickListener(1, this))
        requireView().findViewById<ImageView>(R.id.iv_undo).setOnClickListener(ControlClickListener(2, this))
        requireView().findViewById<ImageView>(R.id.iv_redo).setOnClickListener(ControlClickListener(3, this))
        requireView().findViewById<ImageView>(R.id.iv_confirm)
            .setOnClickListener(ControlClickListener(4, this))
        requireView().findViewById<VideoFrameView>(R.id.frame_view).onPressed = { requireViewModel().isPlaying.setValue(false) }
        // Each reported position is pushed into the live data, and atEnd is recomputed. atEnd is
        // true only on exact equality: with a duration of 15000, a position of 14999 leaves it
        // false.
        requireView().findViewById<VideoFrameView>(R.id.frame_view)
            .onPositionChanged = { position: Int ->
                requireViewModel().currentPositionLiveData.setValue(position)
                atEnd = position == requireViewModel().getVideoInfo().duration
            }
        effectAdapter?.listener = object : EffectListAdapter.EffectListener {
            override fun onEffectSelected(type: FilterType) {
                hasChanges = true
                // At the end, a pick only shows the dialog. hasChanges has already been set true
                // above.
                if (atEnd) {
                    val context = requireContext()
                    val contentView =
                        LayoutInflater.from(context).inflate(R.layout.export_dialog_layout, null)
                    AlertDialog.Builder(context).create().apply {
                        contentView.findViewById<TextView>(R.id.tv_get_it)
                            .setOnClickListener(
                                DismissDialogListener(this)
                            )
                        setCancelable(false)
                        setCanceledOnTouchOutside(false)
                        show()

                        window?.setBackgroundDrawableResource(R.color.round_element_bg)
                        setContentView(contentView)
                    }
                    // The return leaves selectedType, covers, stacks and playback untouched. Only
                    // the range highlight is cleared.
                    requireView().findViewById<VideoFrameView>(R.id.frame_view).rangeSelected = false
                    return
                }
                // Same effect picked again at or after the last release: selectedIndex steps back
                // by one so the +1 below lands on the same color. For example, 3 becomes 2 and
                // then 3 again, while -1 stays -1 and becomes 0. Before savedPosition, the pick
                // gets the next color.
                if (selectedType == type) {
                    val position = requireViewModel().getCurrentPosition()
                    if (position >= savedPosition) {
                        val frameView = requireView().findViewById<VideoFrameView>(R.id.frame_view)
                        frameView.selectedIndex = if (frameView.selectedIndex < 0) -1 else frameView.selectedIndex - 1
                    }
                }
                // Unique per millisecond and type. stopTracking later copies it into exportPath.
                requireViewModel().draftName = "unique_${System.currentTimeMillis()}_${type.name}"
                requireViewModel().pendingSelection.setValue(type)
                filterNameSet.add(type.name)
                val frameView = requireView().findViewById<VideoFrameView>(R.id.frame_view)
                val currentIndex = requireViewModel().getCurrentPosition()
                // Cycles through the palette. The last index wraps to 0, so with n colors index
                // n-1 becomes 0.
                frameView.selectedIndex = (frameView.selectedIndex + 1) % VideoFrameView.colors.size
                frameView.rangeSelected = true
                // A new hold starts its own range: the deselect left pending by the last release
                // must not stop this one at its first tick.
                seeking = false
                // The range starts one position wide. The same instance goes into covers for
                // drawing and into rangeStack for undo, so undo can remove exactly this entry from
                // covers.
                val coverModel = VideoFrameView.CoverModel(
                    currentIndex..currentIndex,
                    VideoFrameView.colors[frameView.selectedIndex]
                )
                frameView.covers.add(coverModel)
                frameView.rangeStack.push(coverModel)
                frameView.invalidate()
                // atEnd is reset along with the start of playback, so the position observer stops
                // pinning the timeline to the duration.
                requireViewModel().isPlaying.setValue(true)
                selectedType = type
                atEnd = false
            }

            // Runs on release: pauses, publishes draftName as exportPath, and records
            // savedPosition for the repeat check. Clearing hasChanges means an end of playback
            // after release shows no dialog.
            override fun stopTracking() {
                requireViewModel().isPlaying.setValue(false)
                requireViewModel().exportPath.setValue(requireViewModel().draftName)
                // One-shot flag: the next position update deselects the range and clears it.
                seeking = true
                updateUndoRedo()
                hasChanges = false
                savedPosition = requireViewModel().getCurrentPosition()
            }
        }
        // Stores the tapped filter name, which the confirm control reads, and clears iv_bg's
        // selected state on that row. For a row that is not laid out,
        // findViewHolderForLayoutPosition gives null and the row is left as is.
        filterAdapter?.onFilterClick = object: Function2<String, Int, Unit> {
            override fun invoke(name: String, position: Int) {
                requireViewModel().currentLutFilterLiveData.value = name
                val holder = requireView().findViewById<RecyclerView>(R.id.rv_filter).findViewHolderForLayoutPosition(position)
                if (holder is FilterAdapter.FilterViewHolder) {
                    holder.itemView.findViewById<ImageView>(R.id.iv_bg).setSelected(false)
                }
            }
        }
        // Sets the label to current/total time and moves the timeline. While atEnd is set, the
        // timeline is held at the duration whatever value arrives.
        requireViewModel().currentPositionLiveData.observe(this, Observer<Int> { value ->
            requireView().findViewById<TextView>(R.id.tv_duration).text = "${AppUtils.formatDuration(value)}/${AppUtils.formatDuration(requireViewModel().getVideoInfo().duration)}"
            if (atEnd) {
                requireView().findViewById<VideoFrameView>(R.id.frame_view).seekTo(requireViewModel().getVideoInfo().duration)
            } else {
                requireView().findViewById<VideoFrameView>(R.id.frame_view).seekTo(value)
            }
            if (seeking) {
                seeking = false
                requireView().findViewById<VideoFrameView>(R.id.frame_view).rangeSelected = false
            }
        })
        // The emitted Boolean is not read: any emission while the fragment is visible is treated
        // as playback ending.
        requireViewModel().playbackEnded.observe(this, Observer<Boolean> {
            if (isVisible) {
                if (hasChanges) {
                    val context = requireContext()
                    val contentView =
                        LayoutInflater.from(context).inflate(R.layout.export_dialog_layout, null)
                    AlertDialog.Builder(context).create().apply {
                        contentView.findViewById<TextView>(R.id.tv_get_it).setOnClickListener(
                            DismissDialogListener(this)
                        )
                        setCancelable(false)
                        setCanceledOnTouchOutside(false)
                        show()

                        window?.setBackgroundDrawableResource(
                            R.color.round_element_bg
                        )
                        setContentView(contentView)
                    }
                    // Cleared so a second end emission without a new pick shows no second dialog.
                    hasChanges = false
                }
                atEnd = true
                requireView().findViewById<VideoFrameView>(R.id.frame_view).rangeSelected = false
            }
        })
    }

    override fun initViews() {
        // One FilterModel per effectFlags entry, in the map's insertion order, with the Boolean
        // passed as isLocal.
        val filterList = effectFlags.map { (name, isLocal) -> FilterModel(name, isLocal) }.toList()
        filterAdapter = FilterAdapter(filterList)
        effectAdapter = EffectListAdapter(filterTypes.toMutableList())
        selectTab(requireView().findViewById<TextView>(R.id.tv_effect))
        val resIds = mutableListOf<Int>()
        // A TypedArray must be recycled after use. An entry that is not a resource gives id 0
        // through the default, and with no context the list stays empty.
        context?.resources?.obtainTypedArray(R.array.cover_drawable_resid)?.apply {
            for (i in 0 until length()) resIds.add(getResourceId(i, 0))
            recycle()
        }
        effectAdapter!!.coverIds.apply {
            clear()
            addAll(resIds)
        }
        effectAdapter!!.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.rv_effects).adapter = effectAdapter
        val filterEffectIds = mutableListOf<Int>()
        context?.resources?.obtainTypedArray(R.array.filter_cover_drawable_resid)?.apply {
            for (i in 0 until length()) filterEffectIds.add(getResourceId(i, 0))
            recycle()
        }
        filterAdapter!!.coverIds.apply {
            clear()
            addAll(filterEffectIds)
        }
        filterAdapter!!.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.rv_filter).adapter = filterAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_effects)
            .setVisibility(View.VISIBLE)
        requireView().findViewById<RecyclerView>(R.id.rv_filter)
            .setVisibility(View.INVISIBLE)
        requireView().findViewById<VideoFrameView>(R.id.frame_view)
            .totalDuration = requireViewModel().getVideoInfo().duration
        // post runs the seek on a later main-thread turn, after the work already queued on the
        // view.
        requireView().findViewById<VideoFrameView>(R.id.frame_view).post(Runnable {
            requireView().findViewById<VideoFrameView>(R.id.frame_view).seekTo(requireViewModel().getCurrentPosition())
        })

        // The timeline width minus 36 dp is split into 20 equal thumbnails using integer division.
        // For example, 1080 px minus 108 px at 3x density gives 972 / 20 = 48 px each.
        val timelineSegment = (ScreenUtils.getScreenWidth() - SizeUtils.dp2px(36f)) / 20
        val resolutionPair = requireViewModel().getVideoInfo().size
        // Multiplied by 1000 to match intervalUs, so duration is taken as milliseconds. For
        // example, 15000 ms / 20 gives 750000 µs between frames.
        val segmentDuration = requireViewModel().getVideoInfo().duration * 1000L / 20
        val frameSize = SizeUtils.dp2px(48f)
        // The destructuring order is (height, width). A 1080x1920 portrait video (ratio 1.78) with
        // frameSize 144 gives 144 wide by 256 high. A 1920x1080 landscape video (ratio 0.5625)
        // gives 256 by 144. A square video takes the else branch and gives 144 by 144.
        val (height, width) = if ((resolutionPair.height.toDouble() / resolutionPair.width) > 1) {
            (frameSize * (resolutionPair.height.toDouble() / resolutionPair.width)).toInt() to frameSize
        } else {
            frameSize to (frameSize / (resolutionPair.height.toDouble() / resolutionPair.width)).toInt()
        }
        // Opened on the main thread. doFinally releases it after completion, error or disposal,
        // and frames are decoded on the io scheduler and delivered on the main thread.
        val retriever = MediaMetadataRetriever().apply {
            setDataSource(requireViewModel().videoPath)
        }
        // lastIndex must stay equal to the 20 used for the segment sizes above.
        Observable.create(
            VideoFrameEmitter(
                lastIndex = 20,
                retriever = retriever,
                intervalUs = segmentDuration,
                frameWidth = width,
                frameHeight = height,
                cropWidth = timelineSegment
            )
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(RetrieverReleaser(retriever))
            .subscribe(FrameBitmapConsumer(this), FrameErrorLogger)
    }

    override fun getLayoutId() = R.layout.ai_video_effect_layout

    /**
     * Hiding resets atEnd, so the observer stops pinning seeks to the duration once the fragment
     * is shown again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            atEnd = false
        }
    }

    companion object {
        /**
         * Maps each effect name to the isLocal flag of its FilterModel. The insertion order sets
         * the order of the filter list.
         */
        val effectFlags = mapOf(
            "Origin" to false,
            "F1" to false,
            "F2" to false,
            "F3" to false,
            "F4" to true,
            "F5" to true,
            "F6" to true,
            "F7" to true,
            "IF1" to false,
            "IF2" to false,
            "IF3" to false,
            "IF4" to true,
            "IF5" to true,
            "IF6" to true,
            "IF7" to true,
            "SK1" to false,
            "SK2" to false,
            "SK3" to false,
            "SK4" to true,
            "SK5" to true,
            "US" to true
        )
    }

    /**
     * Compares by reference against the effect tab. Any other TextView, not only tv_filter,
     * selects the filter tab.
     */
    fun selectTab(tvTitleMiddle: TextView) {
        if (tvTitleMiddle == requireView().findViewById<TextView>(R.id.tv_effect)) {
            setTabSelectedStyle(requireView().findViewById<TextView>(R.id.tv_effect))
            setTabNormalStyle(requireView().findViewById<TextView>(R.id.tv_filter))
        } else {
            setTabSelectedStyle(requireView().findViewById<TextView>(R.id.tv_filter))
            setTabNormalStyle(requireView().findViewById<TextView>(R.id.tv_effect))
        }
    }

    private fun setTabSelectedStyle(tvTitleMiddle: TextView) {
        // Bounds are set by hand because setCompoundDrawables, unlike
        // setCompoundDrawablesWithIntrinsicBounds, draws with the drawable's current bounds.
        selectedIcon?.setBounds(0, 0, selectedIcon!!.intrinsicWidth, selectedIcon!!.intrinsicHeight)
        // A centered shadow with radius 10 gives the active tab label a glow.
        tvTitleMiddle.paint.setShadowLayer(
            10f,
            0f,
            0f,
            ContextCompat.getColor(requireContext(), R.color.md_theme_navBar_activeBackground)
        )
        tvTitleMiddle.setCompoundDrawables(null, null, null, selectedIcon)
    }

    private fun setTabNormalStyle(tvTitleMiddle: TextView) {
        unselectedIcon.setBounds(0, 0, unselectedIcon.intrinsicWidth, unselectedIcon.intrinsicHeight)
        // A zero radius turns off the glow set by setTabSelectedStyle.
        tvTitleMiddle.paint.setShadowLayer(
            0f,
            0f,
            0f,
            ContextCompat.getColor(requireContext(), android.R.color.transparent)
        )
        tvTitleMiddle.setCompoundDrawables(null, null, null, unselectedIcon)
    }
}
