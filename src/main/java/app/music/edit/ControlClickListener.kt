/*
 * Handles taps on the effect editor's controls. Each view gets its own listener instance, and the
 * index given at construction picks the action. Indexes 0 and 1 switch between the effect list and
 * the filter list. Indexes 2 and 3 move cover ranges between the frame view's rangeStack and
 * coverStack as undo and redo. Index 4 logs the chosen filter and effects and ends recording. Each
 * action reaches views and the view model through the fragment, so the fragment's view must exist
 * when a tap arrives.
 */
package app.music.edit

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsLogger
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.VideoFrameView

/**
 * index follows the values set in EffectFragment.bindListeners: 0 effect tab, 1 filter tab, 2
 * undo, 3 redo, 4 confirm. Any other value does nothing.
 */
class ControlClickListener(private val index: Int, private val fragment: EffectFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (index) {
            // Effect tab: undo and redo are shown again, and drawCover is set true so the frame
            // view paints the colored effect ranges.
            0 -> {
                fragment.selectTab(fragment.requireView().findViewById<TextView>(R.id.tv_effect))
                fragment.requireView().findViewById<ImageView>(R.id.iv_undo).setVisibility(View.VISIBLE)
                fragment.requireView().findViewById<ImageView>(R.id.iv_redo).setVisibility(View.VISIBLE)
                fragment.requireView().findViewById<RecyclerView>(R.id.rv_effects)
                    .setVisibility(View.VISIBLE)
                fragment.requireView().findViewById<RecyclerView>(R.id.rv_filter)
                    .setVisibility(View.INVISIBLE)
                fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).drawCover = true
            }

            // Filter tab: undo and redo use GONE rather than INVISIBLE, so they stop taking layout
            // space. Cover drawing is switched off while filters are listed.
            1 -> {
                fragment.selectTab(fragment.requireView().findViewById<TextView>(R.id.tv_filter))
                fragment.requireView().findViewById<ImageView>(R.id.iv_undo).setVisibility(View.GONE)
                fragment.requireView().findViewById<ImageView>(R.id.iv_redo).setVisibility(View.GONE)
                fragment.requireView().findViewById<RecyclerView>(R.id.rv_effects)
                    .setVisibility(View.INVISIBLE)
                fragment.requireView().findViewById<RecyclerView>(R.id.rv_filter)
                    .setVisibility(View.VISIBLE)
                fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).drawCover = false
            }

            // Undo takes the newest range off rangeStack, keeps it on coverStack so redo can
            // restore it, and drops it from the drawn covers. With rangeStack empty nothing
            // happens, not even a pause.
            2 -> {
                if (fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).rangeStack.isNotEmpty()) {
                    fragment.requireViewModel().isPlaying.setValue(false)
                    fragment.requireViewModel().isRedo.setValue(false)
                    if (fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).rangeStack.isNotEmpty()) {
                        val coverModel = fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).rangeStack.pop()
                        fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).coverStack.push(coverModel)
                        fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).covers.remove(coverModel)
                        fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).invalidate()
                    }
                    // updateUndoRedo reads both stacks again, so after the last undo the undo
                    // button loses its selected look and the redo button gains it.
                    fragment.updateUndoRedo()
                }
            }

            // Redo mirrors undo: the newest entry on coverStack goes back onto rangeStack and into
            // covers, with isRedo set true instead of false.
            3 -> {
                if (fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).coverStack.isNotEmpty()) {
                    fragment.requireViewModel().isPlaying.setValue(false)
                    fragment.requireViewModel().isRedo.setValue(true)
                    if (fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).coverStack.isNotEmpty()) {
                        val coverModel = fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).coverStack.pop()
                        fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).rangeStack.push(coverModel)
                        fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).covers.add(coverModel)
                        fragment.requireView().findViewById<VideoFrameView>(R.id.frame_view).invalidate()
                    }
                    fragment.updateUndoRedo()
                }
            }

            // The filter event is logged only when a non-empty LUT filter name is set. The effect
            // event is always logged and carries the whole set of effect names picked in this
            // fragment.
            4 -> {
                val name = fragment.requireViewModel().currentLutFilterLiveData.value
                if (!name.isNullOrEmpty()) {
                    AnalyticsLogger.logEvent("FilterFilterSelectedClick", hashMapOf<String, Any>("FilterEffectName" to name))
                }
                AnalyticsLogger.logEvent("FilterEffectSelectedClick", hashMapOf<String, Any>("FilterEffectName" to fragment.filterNameSet))
                fragment.requireViewModel().isRecording.setValue(false)
            }
        }

    }
}
