/*
 * Edits music clips over a video timeline. A horizontal scroll view stands for the video's
 * duration: scrolling writes the playback position into the shared EditorViewModel, and during
 * playback, position updates scroll the view back. Picked or imported music goes through bottom
 * sheet views. A cut clip is placed at the current position, clamped to the video's end, sorted
 * among existing clips and trimmed so neighbours don't overlap. The list is then published to
 * viewModel.musicList, and analytics events record music clicks and confirmation.
 */
package app.music.edit

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.HorizontalScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.analytics.AnalyticsLogger
import app.edit.panel.EffectNameComparator
import app.edit.panel.TimeRangeComparator
import app.editor.ui.FrameStripAdapter
import app.gallery.EditorViewModel
import app.media.AppUtils
import com.blankj.utilcode.util.ScreenUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.MusicEffect
import com.brinelin.vidLight.ui.activity.ImportMusicActivity
import kotlinx.android.synthetic.main.fragment_effect_music.*

class MusicCutFragment : BaseFragment() {


    // Set in initViewModel during onCreate, so it exists before initViews and bindListeners run.
    lateinit var viewModel: EditorViewModel

    override fun getLayoutId(): Int {
        return R.layout.fragment_effect_music
    }

    @SuppressLint("SetTextI18n")
    override fun bindListeners() {
        // Confirming stops recording and, when clips exist, logs only the first clip's name.
        iv_confirm.setOnClickListener {
            viewModel.isRecording.value = false
            val createMap = HashMap<String, Any>()
            if (!viewModel.musicList.value.isNullOrEmpty()) {
                val musicName = viewModel.musicList.value!![0].name
                createMap["MusicName"] = musicName
                AnalyticsLogger.logEvent("MusicSelectedClick", createMap)
            }
        }
        tv_music.setOnClickListener {
            viewModel.getCurrentPosition()
            // The picker opens, and playback pauses, only while no clip is on the timeline.
            if (music_duration_view.mMusicDurationList.isEmpty()) {
                AnalyticsLogger.logEvent("MusicClick", HashMap())
                bottom_music_select_view.populateMusicList(false)
                viewModel.isPlaying.value = false
            }
        }
        tv_effect.setOnClickListener {
            bottom_music_select_view.populateMusicList(true)
        }
        // Maps the scroll offset to a timeline position, where duration is the full length.
        // Example: child 2000, view 1000, scrollX 250 gives 0.25, and duration 8000 gives 2000.
        scroll_music.onScrollChangedListener = {
            val childView = scroll_music.getChildAt(0)
            val maxScrollWidth = childView.width - scroll_music.width
            val progress = scroll_music.scrollX.toFloat() / maxScrollWidth
            val sValue = when {
                // Overscroll outside 0..1 is clamped. A zero maxScrollWidth with scrollX 0 gives
                // NaN, which passes both checks and converts to position 0.
                progress < 0 -> 0f
                progress > 1 -> 1f
                else -> progress
            }
            viewModel.currentPositionLiveData.value = (viewModel.getVideoInfo().duration * sValue).toInt()
        }
        scroll_music.pauseInvoke = {
            viewModel.isPlaying.value = false
        }
        // Mirrors the play state into the scroll view, which the position observer below checks
        // before scrolling.
        viewModel.isPlaying.observe(this, Observer {
            scroll_music.videoIsPlaying = it
        })
        viewModel.currentPositionLiveData.observe(this, Observer {
            tv_duration.text = "${AppUtils.formatDuration(it)}/${
                AppUtils.formatDuration(
                    viewModel.getVideoInfo().duration
                )
            }"
            // The position drives the scroll only while playing. Example: position 3000 of 6000
            // with maxScrollWidth 1200 scrolls smoothly to 600.
            if (scroll_music.videoIsPlaying){
                val childView = scroll_music.getChildAt(0)
                val maxScrollWidth = childView.width - scroll_music.width
                val currentProgress = it.toFloat() / viewModel.getVideoInfo().duration
                val targetScrollX = (currentProgress * maxScrollWidth).toInt()
                scroll_music.smoothScrollTo(targetScrollX, 0)
            }
        })

        // Delete removes every clip, not just one, then republishes the view's own list object and
        // hides the button.
        tv_delete.setOnClickListener {
            viewModel.getCurrentPosition()
            music_duration_view.mMusicDurationList.clear()
            music_duration_view.invalidate()
            viewModel.musicList.value = music_duration_view.mMusicDurationList
            tv_delete.visibility =
                if (music_duration_view.mMusicDurationList.isEmpty()) View.GONE else View.VISIBLE
        }

        bottom_music_select_view.onMusicAddtoListener = {
            bottom_music_cutout_view.playMusic(it)
        }
        // The chosen track comes back through onActivityResult under REQUEST_IMPORT_MUSIC.
        bottom_music_select_view.onImportClick = {
            startActivityForResult(
                Intent(context, ImportMusicActivity::class.java),
                REQUEST_IMPORT_MUSIC
            )
        }
        bottom_music_cutout_view.addMusicEffect = { s ->
            bottom_music_select_view.hide()
            val effectRange = s.timestampRange
            var start = effectRange.first
            var endValue = effectRange.last
            val end =
                if (viewModel.getCurrentPosition() + endValue - start <= viewModel.getVideoInfo().duration) {
                    // The clip starts at the current position and keeps its cut length when that
                    // fits before the video ends. Example: position 5000, clip 1000..4000,
                    // duration 8000 gives range 5000..8000.
                    viewModel.getCurrentPosition() + endValue - start
                } else {
                    // Overflow shortens the cut itself. Example: position 5000, clip 1000..5000,
                    // duration 8000 sets endValue to 4000 and the range to 5000..8000.
                    endValue =
                        viewModel.getVideoInfo().duration - viewModel.getCurrentPosition() + start
                    viewModel.getVideoInfo().duration
                }
            s.duration = viewModel.getVideoInfo().duration
            s.range = viewModel.getCurrentPosition()..end
            s.timestampRange = start..endValue
            val oldSticker = music_duration_view.mMusicDurationList.find { sticker ->
                sticker == s
            }
            oldSticker ?: run {
                // A clip equal to one already listed is not added again, though its own fields
                // were still updated above.
                music_duration_view.mMusicDurationList.add(s)
                // Orders clips as TimeRangeComparator defines, which the loop below treats as
                // timeline order.
                if (music_duration_view.mMusicDurationList.size > 1)
                    music_duration_view.mMusicDurationList.sortWith(TimeRangeComparator())
                // Trim each range so that it ends where the next one starts
                for (i in 0 until music_duration_view.mMusicDurationList.size) {
                    // Example: 0..4000 followed by 3000..6000 becomes 0..3000. The i <= size - 2
                    // check keeps i + 1 in bounds, and the trimmed clip's timestampRange is left
                    // unchanged.
                    if (i <= music_duration_view.mMusicDurationList.size - 2 && music_duration_view.mMusicDurationList[i].range.last >= music_duration_view.mMusicDurationList[i + 1].range.first) {
                        music_duration_view.mMusicDurationList[i].range =
                            music_duration_view.mMusicDurationList[i].range.first..music_duration_view.mMusicDurationList[i + 1].range.first
                    }
                }
            }
            music_duration_view.invalidate()
            viewModel.musicList.value = music_duration_view.mMusicDurationList
            tv_delete.visibility =
                if (music_duration_view.mMusicDurationList.isEmpty()) View.GONE else View.VISIBLE
        }
        music_duration_view.onStickDoubleClickListener = {
            bottom_music_cutout_view.playMusic(it)
        }
    }

    override fun clearViews() {

    }

    override fun initViewModel() {
        // Scoped to the activity with NewInstanceFactory, so fragments of one activity share the
        // same EditorViewModel.
        viewModel = ViewModelProvider(requireActivity(), ViewModelProvider.NewInstanceFactory()).get(EditorViewModel::class.java)
    }

    override fun initViews() {
        // Posted so widths are measured. The side padding of half the screen minus sp_10 lets
        // position 0 and the end sit near mid-screen. The scroll is posted again so it sees the
        // padded width.
        ll_music_duration_container.post {
            val spaceWidth = ScreenUtils.getScreenWidth() / 2 - resources.getDimensionPixelSize(R.dimen.sp_10)
            ll_music_duration_container.setPadding(spaceWidth,0,spaceWidth,0)
            scroll_music.post {
                scrollToProgress(scroll_music, viewModel.currentPositionLiveData.value ?: 0)
            }
        }
        rv_video_frame.setAdapter(FrameStripAdapter(viewModel.getVideoInfo().durationSeconds()))
    }

    // Jumps without animation, unlike the playback observer. Example: progress 2000 of 8000 with
    // maxScrollWidth 1000 scrolls to 250.
    fun scrollToProgress(scrollView: HorizontalScrollView, progress: Int) {
        val childView = scrollView.getChildAt(0)
        val maxScrollWidth = childView.width - scrollView.width
        // progress uses the same units as duration, so it scales to 0..maxScrollWidth.
        val targetScrollX = (progress.toFloat() / viewModel.getVideoInfo().duration * maxScrollWidth).toInt()
        scrollView.scrollTo(targetScrollX, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMPORT_MUSIC) {
            // The imported track goes first, followed by the first group's tracks sorted by
            // EffectNameComparator. A null musicGroups or first group leaves the list unchanged.
            // The cast throws for any other type.
            data?.getSerializableExtra("import_music")?.let { music ->
                bottom_music_select_view.run {
                    val list = arrayListOf<MusicEffect>()
                    list.add(music as MusicEffect)
                    val sortedMusic = musicGroups?.get(0)?.musicList?.sortedWith(EffectNameComparator<MusicEffect>())
                    sortedMusic?.forEach {
                        list.add(it)
                    }
                    musicGroups?.get(0)?.musicList = list
                    musicAdapter?.notifyItemChanged(0)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Hides both bottom sheet views as the view is torn down.
        bottom_music_select_view.hide()
        bottom_music_cutout_view.hide()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing a hidden fragment gives it no new view, so the scroll is synced to the shared
        // position here.
        if (hidden == false) {
            scrollToProgress(scroll_music, viewModel.currentPositionLiveData.value ?: 0)
        }
    }

    companion object {
        private const val REQUEST_IMPORT_MUSIC = 10001
    }
}
