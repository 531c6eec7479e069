/*
 * Runs a video editing screen. It checks the incoming video path, builds a VideoRender on a
 * GLSurfaceView and an EditorViewModel, and wires the toolbar, tab, sticker and timeline listeners
 * to them. Each sticker exists in two places that share one stickerId: a Sticker in the
 * StickerView overlay, changed on the UI thread, and a render model inside VideoRender, changed
 * only through tasks queued on the GL thread with queueEvent. Each sticker also owns a
 * StickerTrack in one of the TimelineStickerView rows kept in stickerDurationHolders, and those
 * tracks mark keyframe positions as fractions of the video duration. VideoRender's frame listener
 * feeds playback time into currentPositionLiveData, whose observer moves stickers, scrolls the
 * timeline and starts or stops music. initData must set viewModel and videoRender before
 * initAction or initView reads them.
 */
package com.brinelin.vidLight.ui.activity

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLSurfaceView
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ads.AdType
import app.ads.AdsRegistry
import app.analytics.AnalyticsLogger
import app.callbacks.BaseActivity
import app.callbacks.ClipUpdateRunnable
import app.callbacks.FrameAdapterNotifier
import app.callbacks.FrameExtractor
import app.callbacks.LayoutRefreshRunnable
import app.callbacks.MainPlaybackCheck
import app.callbacks.NoOpErrorConsumer
import app.callbacks.ActivityRefreshRunnable
import app.callbacks.SketchEditErrorConsumer
import app.callbacks.ShowControllerRunnable
import app.callbacks.SketchEditLaunchConsumer
import app.callbacks.WatermarkAdListener
import app.callbacks.StickerRefreshTask
import app.callbacks.ValueUpdateRunnable
import app.edit.panel.StickerTrack
import app.edit.panel.TimelineStickerView
import app.editor.ui.FrameStripAdapter
import app.effect.download.EffectStorage
import app.filter.FilterType
import app.filter.path.LutCache
import app.filter.path.PathSmoother
import app.gallery.AspectRatio
import app.gallery.EditorViewModel
import app.media.AppUtils
import app.media.AudioPlayerManager
import app.media.ActionConfirmListener
import app.media.DismissClickListener
import app.media.GradientTextRunnable
import app.media.PreferenceStoreImpl
import app.media.VideoInfo
import app.media.VideoMetadataReader
import app.media.WatermarkVipClickListener
import app.media.isVip
import app.media.showRemoveWatermarkTips
import app.music.edit.StickerFragment
import app.render.model.LineKeyframe
import app.render.model.LineRenderModel
import app.render.model.PositionKeyframe
import app.render.model.Line
import app.render.model.VideoRenderModel
import app.video.editor.media.info.findLineKeyframe
import app.video.editor.media.info.findPositionKeyframe
import app.render.task.FilterRemoveTask
import app.render.task.FilterUpdater
import app.render.task.KeyframeInsertTask
import app.render.task.KeyframeUpdater
import app.render.task.RangeUpdater
import app.render.task.RenderModelAdder
import app.render.task.SnapshotSource
import app.render.task.TransformUpdater
import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.common.FxApplication
import com.brinelin.vidLight.model.MusicModel
import com.brinelin.vidLight.model.VideoEffect
import com.brinelin.vidLight.opengl.render.VideoRender
import com.brinelin.vidLight.ui.view.FXHorizontalScrollView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.xiaopo.flying.sticker.DrawableSticker
import com.xiaopo.flying.sticker.SketchSticker
import com.xiaopo.flying.sticker.Sticker
import com.xiaopo.flying.sticker.StickerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.min

class MainActivity : BaseActivity() {

    lateinit var viewModel: EditorViewModel

    /**
     * Player slots in players are matched to musicModels by index, so the playback logic in the
     * position observer reads both lists with the same index.
     */
    val mediaPlayerManager = AudioPlayerManager()

    /**
     * Metadata of the edited video, read on first access. It casts videoPath, so it must not be
     * read before initData has stored a non-null path, or the cast fails.
     */
    private val editModelLazy by lazy {
        VideoMetadataReader.getVideoInfo(videoPath as String)
    }
    /**
     * Decoded once and handed to every LineRenderModel built for a new sketch in onActivityResult.
     */
    private val pointBitmap by lazy {
        BitmapFactory.decodeResource(resources, R.drawable.sketch_ic_sketch)
    }

    /**
     * Raw screen coordinates of the latest ACTION_DOWN. All hit tests on ACTION_UP use this down
     * point, not the position where the finger lifts.
     */
    private val touchDownPoint = PointF(0f, 0f)
    var lastVipState = false
    /**
     * Set during ACTION_MOVE once horizontal travel passes the touch slop. When it is set, the
     * next ACTION_UP does not clear the sticker selection.
     */
    private var isTouchMoved = false
    /**
     * Largest horizontal scroll distance of the timeline, measured in initView as container width
     * minus scroll view width. Playback time is mapped onto it as duration fraction times this
     * value.
     */
    var durationScrollOffset = 0
    var adsEnabled = true
    /**
     * One TimelineStickerView per timeline row. A new row is added only when no existing row
     * accepts a track, and the number of rows is capped in addStickerDuration.
     */
    val stickerDurationHolders = ArrayList<TimelineStickerView>()

    lateinit var videoRender: VideoRender
    val filterFragmentLazy = lazy(EffectFragmentFactory)
    val filterFragment by filterFragmentLazy
    val musicCutFragment by lazy(MusicCutFragmentFactory)
    val canvasRatioFragment by lazy(CanvasRatioFragmentFactory)
    val stickerFragment by lazy {
        StickerFragment()
    }
    /**
     * Set from the launching intent in initData. A null, missing, unreadable or directory path
     * finishes the activity before anything else is built.
     */
    private var videoPath: String? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun initAction() {
        // Back, the play controller and delete share ToolbarClickListener, told apart by the
        // integer passed with each.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(ToolbarClickListener(0, this))
        val saveView = findViewById<ImageView>(R.id.iv_save)
        saveView.setOnClickListener(ExportClickListener(saveView, 500L, this))
        val crownView = findViewById<LottieAnimationView>(R.id.lottie_crown)
        crownView.setOnClickListener(CrownClickListener(crownView, 500L, this))
        findViewById<ImageButton>(R.id.ib_video_controller).setOnClickListener(ToolbarClickListener(1, this))
        findViewById<ImageView>(R.id.iv_delete).setOnClickListener(ToolbarClickListener(2, this))
        // Stops playback and hides the watermark tips for good through the preference. If a
        // rewarded ad is loaded, it opens a full-screen dialog offering the ad or VIP; otherwise
        // it goes straight to GetVipActivity.
        findViewById<ImageView>(R.id.iv_watermark).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                AnalyticsLogger.logEvent("EditInterWatermarkClick", HashMap())
                viewModel.isPlaying.value = false
                PreferenceStoreImpl.showRemoveWatermarkTips = false
                findViewById<View>(R.id.fl_tips).visibility = View.GONE
                if (AdsRegistry.adManager?.isAdReady(AdType.REWARD) == true) {
                    val activity: MainActivity = this@MainActivity
                    // All three dialog listeners get the same action, so any of them can start the
                    // rewarded ad with WatermarkAdListener.
                    val watchAdAction = object : () -> Unit {
                        override fun invoke() {
                            AdsRegistry.show(AdType.REWARD, WatermarkAdListener(activity), true)
                        }
                    }
                    val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_remove_watermark, null)
                    val dialog = AlertDialog.Builder(activity).create()
                    dialogView.findViewById<TextView>(R.id.tv_pro).post(GradientTextRunnable(dialogView))
                    dialogView.findViewById<ConstraintLayout>(R.id.cl_ad)
                        .setOnClickListener(ActionConfirmListener(watchAdAction, dialog, activity))
                    dialogView.findViewById<ConstraintLayout>(R.id.cl_pro)
                        .setOnClickListener(WatermarkVipClickListener(watchAdAction, dialog, activity))
                    dialogView.setOnClickListener(DismissClickListener(watchAdAction, dialog, activity))
                    dialog.setCancelable(true)
                    dialog.setCanceledOnTouchOutside(true)
                    dialog.show()
                    // The transparent background and zero decor padding have to be applied after
                    // show(), once the dialog window exists; then the content view is set on that
                    // window.
                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                    dialog.window?.decorView?.setPadding(0, 0, 0, 0)
                    val params = dialog.window?.attributes
                    // MATCH_PARENT on both sides, so the dialog fills the screen.
                    params?.width = WindowManager.LayoutParams.MATCH_PARENT
                    params?.height = WindowManager.LayoutParams.MATCH_PARENT
                    dialog.window?.attributes = params
                    dialog.setContentView(dialogView)
                } else {
                    GetVipActivity.launch(this@MainActivity, "Watermark")
                }
            }
        })
        findViewById<StickerView>(R.id.sticker_view).onStickerOperationListener =
            object : StickerView.OnStickerOperationListener {

                override fun onStickerAdded(sticker: Sticker) {
                }

                // Selection is kept in step across rows. Each row points currentHandlingSticker at
                // its track with the tapped sticker's id, or at null if it has none, and the
                // delete icon then follows whether any row has a selection.
                override fun onStickerClicked(sticker: Sticker) {
                    findViewById<StickerView>(R.id.sticker_view).bringToFront(sticker)
                    for (holder in stickerDurationHolders) {
                        holder.currentHandlingSticker =
                            holder.stickerDurations
                                .firstOrNull { it.stickerId == sticker.stickerId }
                    }
                    updateDeleteIcon()
                }

                override fun onStickerTouchedDown(sticker: Sticker) {

                }

                override fun onStickerFlipped(sticker: Sticker) {

                }

                // Only a sketch sticker whose layer is a LineRenderModel can be edited. The
                // keyframe in force at the current frame is picked on the UI thread, a snapshot of
                // the render is taken on an io thread, and the sketch editor is launched back on
                // the main thread with that keyframe.
                override fun onStickerDoubleTapped(sticker: Sticker) {
                    if (sticker is SketchSticker) {
                        val layer = videoRender.findLayer(sticker.stickerId)
                        if (layer is LineRenderModel) {
                            val keyFrame = findLineKeyframe(layer.keyframes, videoRender.currentFrame)
                            Observable.create(SnapshotSource(videoRender))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    SketchEditLaunchConsumer(this@MainActivity, keyFrame),
                                    SketchEditErrorConsumer(this@MainActivity)
                                )
                        }
                    }
                }

                // The track name is the second underscore-separated part of the id. For an id such
                // as unique_sketch_123 that is "sketch", and for an effect id built as
                // unique_name_time it is the effect name.
                override fun onStickerDeleted(sticker: Sticker) {
                    removeSticker(this@MainActivity, sticker)
                    AnalyticsLogger.logEvent(
                        "StickerCancel",
                        hashMapOf<String, Any>("StickerName" to sticker.stickerId.split("_")[1])
                    )
                    // Removing the name lets the sticker panel count that sticker as unused again.
                    stickerFragment.stickerNameSet.remove(sticker.stickerId.split("_")[1])
                    updateDeleteIcon()
                }

                override fun onStickerTransforming(sticker: Sticker) {
                    // Rendering is held off until onStickerDragFinished or onStickerZoomFinished
                    // sets skipRendering back to false.
                    videoRender.skipRendering = true
                    // Offset from the view centre as a fraction of its size. With the mapped centre x at
                    // 810 in a 1080-wide view, xp is 0.25.
                    val xp =
                        (sticker.getMappedCenterPoint().x - findViewById<StickerView>(R.id.sticker_view).width / 2) /
                            findViewById<StickerView>(R.id.sticker_view).width
                    val yp =
                        (sticker.getMappedCenterPoint().y - findViewById<StickerView>(R.id.sticker_view).height / 2) /
                            findViewById<StickerView>(R.id.sticker_view).height
                    // The new transform is applied on the GL thread. The angle is negated before
                    // it is passed, and both offsets stay fractions of the overlay size.
                    videoRender.glSurfaceView.queueEvent(
                        TransformUpdater(
                            videoRender,
                            sticker.stickerId,
                            -sticker.getCurrentAngle(),
                            sticker.getCurrentScale(),
                            xp,
                            yp
                        )
                    )
                }

                // Rendering restarts only after the keyframe tasks have been queued, so the GL
                // thread picks up the stored pose together with the resumed frames.
                override fun onStickerDragFinished(sticker: Sticker) {
                    AnalyticsLogger.logEvent(
                        "StickerAdjust",
                        hashMapOf<String, Any>("StickerName" to sticker.stickerId.split("_")[1])
                    )
                    // Stores a keyframe at the current frame before rendering resumes; as in
                    // onStickerZoomFinished, only DrawableSticker stickers get a position keyframe.
                    if (sticker is DrawableSticker) updateStickerKeyframe(videoRender.currentFrame, sticker.stickerId)
                    videoRender.skipRendering = false
                }

                override fun onStickerZoomFinished(sticker: Sticker) {
                    videoRender.skipRendering = false
                    // Only DrawableSticker stickers get a keyframe here.
                    if (sticker is DrawableSticker) {
                        updateStickerKeyframe(videoRender.currentFrame, sticker.stickerId)
                    }
                }
            }
        // VideoRender calls these hooks. Each one hands its runnable to runOnUiThread, so the
        // runnables update views on the main thread whatever thread fired the hook.
        videoRender.frameListener =
            object : (Int) -> Unit {
                override fun invoke(progress: Int) {
                    runOnUiThread(ValueUpdateRunnable(this@MainActivity, progress))
                }
            }
        videoRender.onCleared =
            object : () -> Unit {
                override fun invoke() {
                    runOnUiThread(ShowControllerRunnable(this@MainActivity))
                }
            }
        videoRender.onReady =
            object : () -> Unit {
                override fun invoke() {
                    runOnUiThread(ActivityRefreshRunnable(this@MainActivity))
                }
            }
        // The same action class serves both the scroll listener and the pause hook; the integer
        // tells them apart.
        findViewById<FXHorizontalScrollView>(R.id.scroll_duration).onScrollChangedListener = ScrollPositionAction(0, this@MainActivity)
        findViewById<FXHorizontalScrollView>(R.id.scroll_duration).pauseInvoke = ScrollPositionAction(1, this@MainActivity)
        // Each new effect chosen in the view model becomes a timeline track, an overlay sticker
        // and a video render model through addEffectSticker.
        viewModel.currentEffect.observe(this, object : Observer<VideoEffect> {

            override fun onChanged(effect: VideoEffect) {
                addEffectSticker(this@MainActivity, effect)
                updateDeleteIcon()
            }
        })
        // Each tab gets its own listener built with the tab view and a 500 ms value, like the save
        // and crown buttons above.
        val stickerTab = findViewById<TextView>(R.id.tv_sticker)
        stickerTab.setOnClickListener(StickerClickListener(stickerTab, 500L, this@MainActivity))
        val filterTab = findViewById<TextView>(R.id.tv_filter)
        filterTab.setOnClickListener(FilterClickListener(filterTab, 500L, this@MainActivity))
        val sketchTab = findViewById<TextView>(R.id.tv_sketch)
        sketchTab.setOnClickListener(SketchClickListener(sketchTab, 500L, this@MainActivity))
        val musicTab = findViewById<TextView>(R.id.tv_music)
        musicTab.setOnClickListener(MusicClickListener(musicTab, 500L, this@MainActivity))
        val canvasTab = findViewById<TextView>(R.id.tv_canvas)
        canvasTab.setOnClickListener(CanvasClickListener(canvasTab, 500L, this@MainActivity))
        viewModel.musicList.observe(this, object : Observer<ArrayList<MusicModel>?> {

            /** 监听列表变化自动同步播放队列 */
            override fun onChanged(list: ArrayList<MusicModel>?) {
                // For a null or empty list, every player is stopped and released, then both lists
                // are cleared.
                if (list.isNullOrEmpty()) {
                    val manager = mediaPlayerManager
                    manager.close()
                    manager.musicModels.clear()
                } else {
                    // A non-empty list only replaces the models; players are not released here.
                    // The position observer later starts or releases them against these models by
                    // index.
                    val manager = mediaPlayerManager
                    manager.musicModels.clear()
                    manager.musicModels.addAll(list)
                }
            }
        })
        // Every aspect change resizes the preview and clears the sticker selection. The render is
        // rebuilt only when the ratio really differs from the one it has.
        viewModel.aspectRatio.observe(this, object : Observer<AspectRatio> {

            override fun onChanged(ratio: AspectRatio) {
                applyRatio(this@MainActivity, ratio)
            }
        })
        viewModel.currentPositionLiveData.observe(this, object : Observer<Int> {
            override fun onChanged(value: Int) {
                findViewById<StickerView>(R.id.sticker_view).let {
                    // Invalidates only when currentTime actually changes.
                    if (it.currentTime != value) {
                        it.currentTime = value
                        it.invalidate()
                    }
                }
                // Order matters: sticker poses are set from keyframes first, then the timeline
                // thumbs are selected, then the scroll, seek and music state is updated.
                findViewById<TextView>(R.id.tv_duration).text = AppUtils.formatDuration(value)
                updateStickerKeyframes(this@MainActivity, value)

                // Marks, for each track, the keyframe thumb under the playhead. The playhead x is
                // time over duration times the track scale, minus half a thumb. For 3000 of 10000
                // ms, scale 1000 and thumbWidth 40, x is 280, so a thumb at 290 lies within 20 and
                // is selected. return@forEach leaves only the current track's lambda, skipping its
                // reset to -1.
                fun syncStickerPosition(currentTime: Int) {
                    stickerDurationHolders.forEach { item ->
                        item.stickerDurations.forEach { duration ->
                            val x = currentTime.toFloat() / editModelValue.duration * duration.scale - duration.thumbWidth / 2

                            duration.positions.forEachIndexed { index, pos ->
                                if (abs(pos - x) <= duration.thumbWidth / 2) {
                                    duration.selectedIndex = index
                                    return@forEach
                                }
                            }
                            duration.selectedIndex = -1
                        }
                        item.invalidate()
                    }
                }

                // Returns true when a music clip covers currentTime, and the caller then mutes the
                // video's own audio. The loop stops at the first slot that is playing or newly
                // started. A playing slot that is past range.last, or any slot left behind, is
                // released and nulled.
                fun handleMusicPlayback(currentTime: Int): Boolean {
                    var playMusic = false
                    val manager = mediaPlayerManager

                    for (index in manager.players.indices) {
                        if (manager.players[index]?.isPlaying == true) {
                            if (currentTime >= manager.musicModels[index].range.last) {
                                manager.players[index]?.release()
                                manager.players[index] = null
                                break
                            } else {
                                playMusic = true
                                break
                            }
                        }

                        // The music is seeked to its trimmed start plus the time elapsed inside
                        // its range. With timestampRange.first 500, range 2000..8000 and
                        // currentTime 3000, it seeks to 1500.
                        if (currentTime in manager.musicModels[index].range) {
                            val start = manager.musicModels[index].timestampRange.first
                            manager.players[index]?.seekTo(start + currentTime - manager.musicModels[index].range.first)
                            manager.players[index]?.start()
                            playMusic = true
                            break
                        }

                        if (currentTime >= manager.musicModels[index].range.last) {
                            manager.players[index]?.release()
                            manager.players[index] = null
                        }
                    }
                    return playMusic
                }

                // While the scroll view reports playback, time drives the scroll position: 5000 of
                // 10000 ms with a 1920 px offset scrolls to 960. When it is not playing, the time
                // drives a seek of the render to time over duration.
                fun updateVideoState(currentTime: Int) {
                    if (findViewById<FXHorizontalScrollView>(R.id.scroll_duration).videoIsPlaying) {
                        findViewById<FXHorizontalScrollView>(R.id.scroll_duration).smoothScrollTo(
                            (currentTime.toFloat() / editModelValue.duration * durationScrollOffset).toInt(),
                            0
                        )
                        if (handleMusicPlayback(currentTime)) {
                            videoRender.mainSource?.setMuted(true)
                        } else {
                            videoRender.mainSource?.setMuted(false)
                        }
                    } else {
                        videoRender.setPlaybackProgress(currentTime.toFloat() / editModelValue.duration)
                    }
                }

                syncStickerPosition(value)
                updateVideoState(value)
            }
        })
        viewModel.isRecording.observe(this, object : Observer<Boolean?> {

            // When the render's frame has drifted from the stored position, the timeline jumps
            // straight to the render's frame without animating. Then every visible bottom panel
            // slides out and the video container moves back down.
            override fun onChanged(isRecording: Boolean?) {
                if (videoRender.currentFrame != viewModel.currentPositionLiveData.value) {
                    findViewById<FXHorizontalScrollView>(R.id.scroll_duration).scrollTo(
                        (videoRender.currentFrame.toFloat() / editModelValue.duration * durationScrollOffset).toInt(),
                        0
                    )
                }
                for (fragment in supportFragmentManager.fragments) {
                    if (!fragment.isHidden) {
                        supportFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.slide_in_bottom,
                                R.anim.slide_out_bottom
                            )
                            .hide(fragment)
                            .commit()
                    }
                }
                animateVideoContainer(this@MainActivity, false)
            }
        })
        viewModel.pendingSelection.observe(this, object : Observer<FilterType> {

            // The filter change runs on the GL thread, together with the draft name and the
            // position at which the filter is applied.
            override fun onChanged(type: FilterType) {
                videoRender.glSurfaceView.queueEvent(
                    FilterUpdater(
                        videoRender,
                        viewModel.draftName,
                        type,
                        viewModel.getCurrentPosition()
                    )
                )
            }
        })
        // FilterObserver and PlaybackObserver each cover two sources, told apart by the integer.
        viewModel.exportPath.observe(this, FilterObserver(0, this@MainActivity))
        viewModel.isPlaying.observe(this, PlaybackObserver(0, this@MainActivity))
        viewModel.currentLutFilterLiveData.observe(this, FilterObserver(1, this@MainActivity))
        viewModel.isRedo.observe(this, PlaybackObserver(1, this@MainActivity))
    }

    val editModelValue: VideoInfo
        get() = editModelLazy

    /**
     * Everything else in the screen depends on what is built here, so a bad path ends the activity
     * at once and nothing is created.
     */
    override fun initData() {
        videoPath = intent.getStringExtra(VIDEO_PATH)
        val file = videoPath?.let { File(it) }
        if (file == null || !file.exists() || !file.canRead() || file.isDirectory) {
            finish()
            return
        }
        // Building the render forces editModelLazy, so videoPath must be assigned first, as it is
        // above.
        videoRender = VideoRender(
            editModelValue,
            findViewById<GLSurfaceView>(R.id.gl_surface_View)
        )
        viewModel = ViewModelProvider(
            this,
            ViewModelProvider.NewInstanceFactory()
        ).get<EditorViewModel>(
            EditorViewModel::class.java
        )
        // A fresh editor starts at position 0 and paused.
        viewModel.currentPositionLiveData.setValue(0)
        viewModel.isPlaying.value = false
        viewModel.videoPath = videoPath as String
        // The strip gets one slot per whole second of the video. Frames are pulled on an io thread
        // and passed to the adapter on the main thread. The try block only catches errors thrown
        // while subscribing; errors in the stream go to NoOpErrorConsumer.
        findViewById<RecyclerView>(R.id.rv_frames).adapter =
            FrameStripAdapter(editModelValue.durationSeconds())
        try {
            Observable.create(
                FrameExtractor(
                    this@MainActivity
                )
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    FrameAdapterNotifier(this@MainActivity), NoOpErrorConsumer
                )
        } catch (e: Exception) {
        }
        // Saved so onResume can see a change in VIP state made on another screen and refresh the
        // panels' adapters.
        lastVipState =
            PreferenceStoreImpl.isVip
        adsEnabled = !PreferenceStoreImpl.isVip
    }

    override fun getLayoutId(): Int {
        return R.layout.sticker_activity_edit
    }

    override fun initView() {
        findViewById<ImageView>(R.id.iv_save).setImageResource(R.mipmap.export_ic_export)
        findViewById<ImageView>(R.id.iv_back).setImageResource(R.mipmap.toolbar_ic_close)
        findViewById<LottieAnimationView>(R.id.lottie_crown).visibility =
            if (PreferenceStoreImpl.isVip) View.GONE else View.VISIBLE
        findViewById<Group>(R.id.group_watermark).visibility =
            if (PreferenceStoreImpl.isVip) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_tips).visibility =
            if (PreferenceStoreImpl.showRemoveWatermarkTips) View.VISIBLE else View.GONE
        findViewById<AspectRatioFrameLayout>(R.id.video_container).setAspectRatio(1f)
        // Two-level posting: the outer post waits for the container's layout pass and the inner
        // one for the scroll view's, so both widths are measured before the offset is computed. A
        // 3000 px container in a 1080 px scroll view gives 1920.
        findViewById<LinearLayout>(R.id.ll_duration_container).post(LayoutRunnable(0, this@MainActivity))
        findViewById<LinearLayout>(R.id.ll_duration_container).post(
            object : Runnable {
                override fun run() {
                    findViewById<FXHorizontalScrollView>(R.id.scroll_duration).post(
                        object : Runnable {
                            override fun run() {
                                durationScrollOffset =
                                    findViewById<LinearLayout>(R.id.ll_duration_container).width -
                                        findViewById<FXHorizontalScrollView>(R.id.scroll_duration).width
                            }
                        }
                    )
                }
            }
        )
        // GLSurfaceView needs the context version before setRenderer, and the render mode can only
        // be set once a renderer is attached; so this order is required. With WHEN_DIRTY, frames
        // are drawn only on request.
        findViewById<GLSurfaceView>(R.id.gl_surface_View).setEGLContextClientVersion(2)
        findViewById<GLSurfaceView>(R.id.gl_surface_View).setRenderer(videoRender)
        findViewById<GLSurfaceView>(R.id.gl_surface_View).renderMode =
            GLSurfaceView.RENDERMODE_WHEN_DIRTY
        // Registering the render as a lifecycle observer lets it follow the activity's lifecycle;
        // onDestroy removes it.
        lifecycle.addObserver(videoRender)
        findViewById<ImageButton>(R.id.ib_video_controller).isSelected = true
        findViewById<TextView>(R.id.tv_total_duration).text =
            AppUtils.formatDuration(editModelValue.duration)
        updateDeleteIcon()
        findViewById<FrameLayout>(R.id.fl_func_container)
            .post(LayoutRunnable(1, this@MainActivity))
    }

    /**
     * Tells a tap apart from a drag by horizontal travel only, against the system touch slop.
     * Every event is still passed to super, so child views get all touches whatever this method
     * decides.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownPoint.x = ev!!.rawX
                touchDownPoint.y = ev.rawY
                isTouchMoved = false
            }

            MotionEvent.ACTION_UP -> {
                // This test and the delete-icon test below check the ACTION_DOWN point, not the up
                // point, against the view's window rectangle, edges included.
                fun isInStickerView(ev: MotionEvent): Boolean {
                    val location = IntArray(2)
                    findViewById<StickerView>(R.id.sticker_view).getLocationInWindow(location)
                    return touchDownPoint.x - location[0] in 0f..findViewById<StickerView>(R.id.sticker_view).width.toFloat() &&
                        touchDownPoint.y - location[1] in 0f..findViewById<StickerView>(R.id.sticker_view).height.toFloat()
                }

                fun isInStickerDuration(ev: MotionEvent): Boolean {
                    for (holder in stickerDurationHolders) {
                        if (isInStickerDuration(ev, holder)) {
                            return true
                        }
                    }
                    return false
                }

                fun isInDeleteIcon(ev: MotionEvent): Boolean {
                    val location = IntArray(2)
                    findViewById<ImageView>(R.id.iv_delete).getLocationInWindow(location)
                    return touchDownPoint.x - location[0] in 0f..findViewById<ImageView>(R.id.iv_delete).width.toFloat() &&
                        touchDownPoint.y - location[1] in 0f..findViewById<ImageView>(R.id.iv_delete).height.toFloat()
                }

                // A tap that began on the overlay goes straight to super and keeps the selection.
                // A tap that hit no track, not the delete icon and no drag clears the selection.
                if (abs(touchDownPoint.x - ev!!.rawX) <= ViewConfiguration.get(this@MainActivity).scaledTouchSlop) {
                    if (isInStickerView(ev)) {
                        return super.dispatchTouchEvent(ev)
                    }
                    val dispatched: Boolean = isInStickerDuration(ev)
                    val shouldClear = !dispatched && !isInDeleteIcon(ev) && !isTouchMoved
                    if (shouldClear) {
                        clearStickerSelection()
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (abs(ev!!.rawX - touchDownPoint.x) > ViewConfiguration.get(this@MainActivity).scaledTouchSlop) {
                    isTouchMoved = true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * True when the down point lies inside any track's strip in this row. The strip spans from the
     * row's window x minus sidePadding plus range.first scaled by width over totalLength, to
     * window x plus twice sidePadding plus range.last scaled the same way. With width 1000,
     * totalLength 10000, range 2000..5000, sidePadding 20 and x 0, that is 180..540.
     */
    private fun isInStickerDuration(ev: MotionEvent, holder: TimelineStickerView): Boolean {
        val point = Point(
            touchDownPoint.x.toInt(),
            touchDownPoint.y.toInt()
        )

        fun calculateXPosition(holder: TimelineStickerView, durationItem: StickerTrack, baseX: Int): Int {
            return baseX - holder.sidePadding +
                (durationItem.range.first.toFloat() * holder.width / holder.totalLength).toInt()
        }

        fun calculateRightEdge(holder: TimelineStickerView, durationItem: StickerTrack, baseX: Int): Int {
            return baseX + 2 * holder.sidePadding +
                (durationItem.range.last.toFloat() * holder.width / holder.totalLength).toInt()
        }

        fun isTouchInDuration(holder: TimelineStickerView): Boolean {
            val location = IntArray(2)
            holder.getLocationInWindow(location)
            for (durationItem in holder.stickerDurations) {
                val xRange = calculateXPosition(holder, durationItem, location[0])..
                    calculateRightEdge(holder, durationItem, location[0])
                val yRange = location[1]..(location[1] + holder.height)
                if (point.x in xRange &&
                    point.y in yRange
                ) {
                    return true
                }
            }
            return false
        }

        return isTouchInDuration(holder)
    }

    /**
     * Clears the selection in every row and in the overlay, then hides the delete icon, which
     * needs a row with a selection to be visible.
     */
    fun clearStickerSelection() {
        for (holder in stickerDurationHolders) {
            holder.currentHandlingSticker = null
        }
        findViewById<StickerView>(R.id.sticker_view).handlingSticker = null
        findViewById<StickerView>(R.id.sticker_view).invalidate()
        updateDeleteIcon()
    }

    fun updateDeleteIcon() {
        val shouldShow = stickerDurationHolders.any { it.currentHandlingSticker != null }
        findViewById<ImageView>(R.id.iv_delete).visibility =
            if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * Fits a sketch sticker's rectangle to its strokes at the given time. The smoothed points are
     * fractions of the view, since the box is then scaled by the overlay's width and height: a
     * left edge of 0.1 on a 1080 px view becomes 108. The start rectangle is set so that the first
     * point replaces every edge.
     */
    fun adjustStickerBounds(model: LineRenderModel, time: Int) {
        val keyframe = findLineKeyframe(model.keyframes, time)
        val points = ArrayList<PointF>()
        val bounds = RectF(10000f, 10000f, -1f, -1f)
        for (line in keyframe.lineList) {
            points.addAll(PathSmoother.smoothPoints(line.pointList, model.size.width, model.size.height, line.pointSize))
        }
        for (point in points) {
            if (point.x < bounds.left) {
                bounds.left = point.x
            }
            if (point.y < bounds.top) {
                bounds.top = point.y
            }
            if (point.x > bounds.right) {
                bounds.right = point.x
            }
            if (point.y > bounds.bottom) {
                bounds.bottom = point.y
            }
        }
        val stickerView = findViewById<StickerView>(R.id.sticker_view)
        val rect = RectF(
            bounds.left * stickerView.width,
            bounds.top * stickerView.height,
            bounds.right * stickerView.width,
            bounds.bottom * stickerView.height
        )
        val sticker = stickerView.stickers.firstOrNull { it.stickerId == model.uniqueId }
        // Only a SketchSticker gets the new rectangle. The translation puts it at the
        // rectangle's top-left corner.
        if (sticker != null && sticker is SketchSticker) {
            sticker.bounds = rect
            val matrix = Matrix()
            matrix.postTranslate(sticker.bounds.left, sticker.bounds.top)
            sticker.matrix.set(matrix)
            stickerView.invalidate()
        }
    }

    /**
     * Saves the current overlay sticker's pose as a keyframe at time. If a thumb lies near that
     * time fraction, it is moved there and the keyframe updated; otherwise a thumb and a keyframe
     * are inserted. Rows without a track for stickerId are skipped.
     */
    fun updateStickerKeyframe(time: Int, stickerId: String) {
        val progress = time.toFloat() / editModelValue.duration

        // x is the offset to the right of centre and y the offset upward, both as fractions of the
        // view size; the angle is negated as in onStickerTransforming.
        fun positionKeyframeOf(sticker: Sticker): PositionKeyframe {
            val stickerView = findViewById<StickerView>(R.id.sticker_view)
            val x = (sticker.getMappedCenterPoint().x - stickerView.width / 2) / stickerView.width
            val y = -(sticker.getMappedCenterPoint().y - stickerView.height / 2) / stickerView.height
            return PositionKeyframe(time, -sticker.getCurrentAngle(), sticker.getCurrentScale(), x, y)
        }

        for (holder in stickerDurationHolders) {
            val track = holder.stickerDurations.firstOrNull { it.stickerId == stickerId } ?: continue
            if (track.selectNear(progress)) {
                track.moveTo(progress)
                // The pose comes from the overlay's currentSticker, not from a lookup by
                // stickerId, so the sticker that was just dragged or zoomed must still be the
                // current one.
                findViewById<StickerView>(R.id.sticker_view).currentSticker?.let { sticker ->
                    videoRender.glSurfaceView.queueEvent(
                        KeyframeUpdater(videoRender, sticker.stickerId, positionKeyframeOf(sticker))
                    )
                }
            } else {
                track.addPosition(progress)
                findViewById<StickerView>(R.id.sticker_view).currentSticker?.let { sticker ->
                    videoRender.glSurfaceView.queueEvent(
                        KeyframeInsertTask(videoRender, sticker.stickerId, positionKeyframeOf(sticker))
                    )
                }
            }
            holder.invalidate()
        }
    }

    override fun onBackPressed() {
        showExitDialog()
    }

    /**
     * Cancel only closes the dialog; discard logs an event and finishes the activity, dropping the
     * edit. The dialog is returned so callers can keep hold of it.
     */
    fun showExitDialog(): AlertDialog {
        val view = layoutInflater.inflate(R.layout.sticker_dialog_tips_edit, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(DialogCancelListener(dialog))
        view.findViewById<TextView>(R.id.tv_discard).setOnClickListener(
            object : View.OnClickListener {

                override fun onClick(v: View) {
                    AnalyticsLogger.logEvent("EditInterfaceBackTipsDiscard", HashMap())
                    dialog.dismiss()
                    finish()
                }
            }
        )
        if (dialog.window != null) {
            dialog.window?.setBackgroundDrawableResource(R.color.appBackgroundColor)
        }
        dialog.show()
        return dialog
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        // Request code 10 returns strokes for a new sketch. It needs a non-empty line_list, and
        // nothing is created if the list is missing or empty.
        if (requestCode == 10) {
            if (data != null) {
                val lineList = data.getParcelableArrayListExtra<Line>("line_list") ?: return
                if (lineList.isEmpty()) return

                val currentFrame = videoRender.currentFrame
                // The id follows the unique_<name>_<time> pattern, so its second part, "sketch",
                // becomes the analytics name. The range lasts 1000 ms from the current frame, cut
                // at the video's end: at 9500 of 10000 it is 9500..10000.
                val stickerId = "unique_sketch_" + System.currentTimeMillis()
                val endTime = min(currentFrame + 1000, editModelValue.duration)
                val range = IntRange(currentFrame, endTime)

                fun createNewSticker(): SketchSticker {
                    val sticker = SketchSticker(this@MainActivity).apply {
                        this.stickerId = stickerId
                        timeRange = Point(range.first, range.last)
                        // The start rectangle is only a placeholder; adjustStickerBounds replaces
                        // it with the strokes' box once the render model exists.
                        bounds = RectF(100f, 100f, 400f, 600f)

                        val matrix = Matrix()
                        matrix.postTranslate(bounds.left, bounds.top)
                        this.matrix.set(matrix)
                    }
                    findViewById<StickerView>(R.id.sticker_view).addSticker(sticker)
                    return sticker
                }

                // The model takes the overlay's pixel size, and its first keyframe holds the
                // returned strokes at the current frame. It is added to the render on the GL
                // thread.
                fun createNewRenderModel(sticker: SketchSticker): LineRenderModel {
                    return LineRenderModel(
                        sticker.stickerId,
                        range,
                        Size(
                            findViewById<StickerView>(R.id.sticker_view).width,
                            findViewById<StickerView>(R.id.sticker_view).height
                        ),
                        pointBitmap
                    ).apply {
                        keyframes.add(LineKeyframe(currentFrame, lineList))
                        videoRender.glSurfaceView.queueEvent(
                            RenderModelAdder(videoRender, this)
                        )
                    }
                }

                // At the row limit there is no track, and then no sketch is created, as for
                // effects.
                addStickerDuration(stickerId, range) ?: return
                // The sticker is created before the render model because the model takes the
                // sticker's id; bounds are fitted last, once the keyframe exists.
                val sticker = createNewSticker()
                val render = createNewRenderModel(sticker)
                adjustStickerBounds(render, currentFrame)
            }
            return
        }
        // Request code 11 returns edited strokes for the current overlay sticker. As in
        // updateStickerKeyframe, the track thumb near the current time is moved and its keyframe
        // replaced, or a new thumb and keyframe are added.
        if (requestCode == 11) {
            if (data != null) {
                val editSketch = data.getParcelableArrayListExtra<Line>("line_list")
                editSketch ?: return
                val frame = videoRender.currentFrame
                val progress = frame.toFloat() / editModelValue.duration
                stickerDurationHolders.forEach {
                    val currentStickerId = findViewById<StickerView>(R.id.sticker_view)?.currentSticker?.stickerId
                    val stickerDuration =
                        it.stickerDurations.firstOrNull { it.stickerId == currentStickerId }
                            ?: return@forEach
                    if (stickerDuration.selectNear(progress)) {
                        stickerDuration.moveTo(progress)
                        findViewById<StickerView>(R.id.sticker_view).currentSticker?.let { current ->
                            val keyframe = LineKeyframe(frame, editSketch)
                            videoRender.glSurfaceView.queueEvent(
                                KeyframeUpdater(
                                    videoRender,
                                    current.stickerId,
                                    keyframe
                                )
                            )
                        }
                    } else {
                        stickerDuration.addPosition(progress)
                        findViewById<StickerView>(R.id.sticker_view).currentSticker?.let { sticker ->
                            val model = videoRender.findLayer(sticker.stickerId)
                            // An insert is queued only when the layer found for the sticker is a
                            // LineRenderModel.
                            if (model != null && model is LineRenderModel) {
                                videoRender.glSurfaceView.queueEvent(
                                    KeyframeInsertTask(
                                        videoRender,
                                        sticker.stickerId,
                                        LineKeyframe(frame, editSketch)
                                    )
                                )
                            }
                        }
                    }
                    // Queued on the GL thread after the keyframe task above, so it runs once that
                    // change has been made to the render.
                    findViewById<GLSurfaceView>(R.id.gl_surface_View).queueEvent(
                        ClipUpdateRunnable(
                            stickerDuration,
                            it,
                            this@MainActivity,
                            progress,
                            frame,
                            editSketch
                        )
                    )
                    it.invalidate()
                }
                return
            }
            return
        }
    }

    /**
     * The isInitialized check covers the case where initData finished early on a bad path before
     * videoRender was set. The LUT cache and every music player are released here.
     */
    override fun onDestroy() {
        super.onDestroy()
        AdsRegistry.adManager?.onDestroy()
        if (this::videoRender.isInitialized) {
            lifecycle.removeObserver(videoRender)
        }
        LutCache.cache.clear()
        mediaPlayerManager.close()
    }

    /**
     * When the VIP state differs from lastVipState, the panels' adapters are refreshed so items
     * locked or unlocked by VIP are redrawn. Reading filterFragment here creates it if it does not
     * exist yet.
     */
    override fun onResume() {
        super.onResume()
        if (lastVipState !=
            PreferenceStoreImpl.isVip
        ) {
            stickerFragment.view?.findViewById<ViewPager2>(R.id.view_pager2)?.adapter?.notifyDataSetChanged()
            filterFragment.effectAdapter?.notifyDataSetChanged()
            filterFragment.filterAdapter?.notifyDataSetChanged()
            musicCutFragment.view?.findViewById<ViewPager2>(R.id.view_pager2)?.adapter?.notifyDataSetChanged()
        }
        AdsRegistry.adManager?.onResume()
    }

    override fun onPause() {
        super.onPause()
        AdsRegistry.adManager?.onPause()
    }

    /**
     * On stop, playback stops in the view model, the timeline and every music player, and the
     * controller shows its paused look.
     */
    override fun onStop() {
        super.onStop()
        viewModel.isPlaying.value = false
        findViewById<FXHorizontalScrollView>(R.id.scroll_duration).videoIsPlaying = false
        mediaPlayerManager.pauseAll()
        findViewById<ImageButton>(R.id.ib_video_controller).isSelected = true
    }

    /**
     * Places a new track for stickerId in the first row that accepts it, or else in a new row at
     * the top. It returns the track, or null when all rows are full and the row cap is reached;
     * callers then create no sticker.
     */
    private fun addStickerDuration(stickerId: String, timeRange: IntRange): StickerTrack? {
        fun createStickerDuration(): StickerTrack {
            return StickerTrack(timeRange, editModelValue.duration, stickerId).apply {
                // Whenever the user drags the track's range, the overlay sticker's time range is
                // updated on the UI thread and the render model's range on the GL thread.
                rangeListener =
                    { id, range ->
                        val sticker = findViewById<StickerView>(R.id.sticker_view).stickers.find {
                            it.stickerId == id
                        }
                        sticker?.let {
                            it.timeRange = Point(range.first, range.last)
                        }
                        videoRender.glSurfaceView.queueEvent(
                            RangeUpdater(videoRender, range, id)
                        )
                        findViewById<StickerView>(R.id.sticker_view).invalidate()
                    }
            }
        }

        val stickerDuration = createStickerDuration()

        // A row's addStickerDuration returns a negative value when it refuses the track. On the
        // first row that accepts it, a PreviewRunnable is posted to that row and the search stops.
        fun tryAddToExistingTrack(): Pair<Boolean, Int> {
            var totalLength = 0
            for (holder in stickerDurationHolders) {
                val sticksPerHolder = holder.addStickerDuration(stickerDuration)
                if (sticksPerHolder >= 0) {
                    totalLength += sticksPerHolder
                    holder.post(PreviewRunnable(holder, this@MainActivity, stickerDuration))
                    return Pair(true, totalLength)
                }
                totalLength += holder.stickerDurations.size
            }
            return Pair(false, totalLength)
        }

        // len is the current row count. The cap depends on deviceLevel: 0 gives 4, 1 gives 8, 2
        // gives 10, anything else 4. At the cap a toast is shown, unless the activity is
        // finishing, and null is returned.
        fun createNewTrack(len: Int): TimelineStickerView? {
            val maxSticks =
                when (FxApplication.deviceLevel) {
                    0 -> {
                        4
                    }

                    1 -> {
                        8
                    }

                    2 -> {
                        10
                    }

                    else -> {
                        4
                    }
                }
            if (len >= maxSticks) {
                if (!isFinishing) Toast.makeText(
                    this@MainActivity,
                    getString(R.string.sticker_track_exceed_max),
                    Toast.LENGTH_LONG
                ).show()
                return null
            }

            return TimelineStickerView(this@MainActivity).apply {
                pausePlayInvoke = MainPlaybackCheck(this@MainActivity)
                changeCurrentHandlingStickerListener = StickerRefreshTask(this@MainActivity, this)
                totalLength = editModelValue.duration
                val height = resources.getDimensionPixelSize(R.dimen.dp_48)
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
                params.topMargin = SizeUtils.dp2px(5f)
                params.bottomMargin = SizeUtils.dp2px(5f)
                layoutParams = params
                // The row is inserted at index 0, so the newest row sits at the top of the
                // container.
                this@MainActivity.findViewById<LinearLayout>(R.id.ll_sticker_duration_container).addView(this, 0)
                val refreshTrackView = LayoutRefreshRunnable(this@MainActivity)
                this@MainActivity.findViewById<LinearLayout>(R.id.ll_sticker_duration_container).post(refreshTrackView)
                addStickerDuration(stickerDuration)
                // After the row's layout, the new track gets a first thumb at the current playback
                // fraction.
                post(object : Runnable {
                    override fun run() {
                        stickerDuration.addPosition(videoRender.currentFrame.toFloat() / editModelValue.duration)
                        invalidate()
                    }
                })
                stickerDurationHolders.add(this)
            }
        }

        val (existed, _) = tryAddToExistingTrack()
        if (existed) return stickerDuration
        // A new row yields the same track, or null when the cap stopped it.
        return createNewTrack(stickerDurationHolders.size)?.let { stickerDuration }
    }

    companion object {
        private const val VIDEO_PATH = "video_path"
        fun start(context: Context, videoPath: String) {
            context.apply {
                startActivity(
                    Intent(this, MainActivity::class.java).apply {
                        putExtra(VIDEO_PATH, videoPath)
                    }
                )
            }
        }

        /**
         * Builds an effect clip starting at the current frame and lasting for the effect video's
         * duration, cut at the edited video's end: frame 8000, effect 3000 and duration 10000 give
         * 8000..10000. Nothing else is made if no track could be placed.
         */
        fun addEffectSticker(activity: MainActivity, effect: VideoEffect) {
            val stickerId = "unique_" + effect.effectName + '_' + System.currentTimeMillis()
            val effectInfo = VideoMetadataReader.getVideoInfo(EffectStorage.getEffectFilePath(effect))
            val end = min(activity.videoRender.currentFrame + effectInfo.duration, activity.editModelValue.duration)
            val range = IntRange(activity.videoRender.currentFrame, end)
            val track = activity.addStickerDuration(stickerId, range)
            if (track != null) {
                val thumbPath = EffectStorage.getEffectPngPath(effect.effectName)
                var bitmap: Bitmap? = null
                // A missing or unreadable thumbnail leaves the track's icon null.
                try {
                    // The thumbnail is scaled to a square with sides of the track's thumbHeight.
                    bitmap = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeFile(thumbPath),
                        track.thumbHeight,
                        track.thumbHeight,
                        false
                    )
                } catch (e: Exception) {
                }
                track.icon = bitmap
                val drawable = ContextCompat.getDrawable(
                    activity.applicationContext,
                    R.drawable.effect_sticker_placeholder
                )
                val sticker = DrawableSticker(drawable)
                sticker.stickerId = stickerId
                val timeRange = sticker.timeRange
                timeRange.x = range.first
                timeRange.y = range.last
                activity.findViewById<StickerView>(R.id.sticker_view).addSticker(sticker)
                val path = VideoMetadataReader.getVideoInfo(EffectStorage.getEffectFilePath(effect)).path
                // The render model starts with one keyframe at the current frame with zero
                // translation, so the effect first appears centred, with the overlay sticker's
                // angle and scale.
                val renderModel = VideoRenderModel(stickerId, range, path, 0, Size(sticker.getWidth(), sticker.getHeight()))
                renderModel.keyframes.add(
                    PositionKeyframe(activity.videoRender.currentFrame, sticker.getCurrentAngle(), sticker.getCurrentScale(), 0f, 0f)
                )
                activity.videoRender.glSurfaceView.queueEvent(
                    RenderModelAdder(activity.videoRender, renderModel)
                )
            }
        }

        /**
         * RATIO_ORIGIN uses the video's own width over height, for example 1920 over 1080 gives
         * about 1.78; any other ratio uses its stored value. On a real change, the frame timer is
         * disposed and each model's source list is cleared before the render is rebuilt.
         */
        fun applyRatio(activity: MainActivity, ratio: AspectRatio) {
            val aspect = if (ratio == AspectRatio.RATIO_ORIGIN) {
                activity.editModelValue.size.width.toFloat() / activity.editModelValue.size.height
            } else {
                ratio.ratio
            }
            activity.findViewById<AspectRatioFrameLayout>(R.id.video_container).setAspectRatio(aspect)
            val render = activity.videoRender
            if (render.ratio != ratio) {
                render.ratio = ratio
                render.frameTimer?.dispose()
                for (model in render.modelList) {
                    render.renderModelSourceList.remove(model)?.clear()
                }
                render.rebuild()
            }
            activity.findViewById<StickerView>(R.id.sticker_view).handlingSticker = null
            for (holder in activity.stickerDurationHolders) {
                holder.currentHandlingSticker = null
            }
        }

        /**
         * Pauses music and video together and sets the controller and the timeline to their paused
         * state.
         */
        fun pauseVideo(activity: MainActivity) {
            activity.mediaPlayerManager.pauseAll()
            activity.videoRender.pausePlayer()
            activity.findViewById<ImageButton>(R.id.ib_video_controller).isSelected = true
            activity.findViewById<FXHorizontalScrollView>(R.id.scroll_duration).videoIsPlaying = false
        }

        /**
         * Only a row whose selected track has the sticker's id loses that track, so the sticker
         * must be selected in its row. The overlay removes its handling sticker, and the render
         * layer with this id is removed on the GL thread.
         */
        fun removeSticker(activity: MainActivity, sticker: Sticker) {
            for (holder in activity.stickerDurationHolders) {
                val current = holder.currentHandlingSticker
                if (current?.stickerId == sticker.stickerId) {
                    holder.stickerDurations.remove(current)
                    holder.currentHandlingSticker?.icon = null
                    holder.currentHandlingSticker = null
                    holder.invalidate()
                }
            }
            val stickerView = activity.findViewById<StickerView>(R.id.sticker_view)
            if (stickerView.handlingSticker != null) {
                stickerView.remove(stickerView.handlingSticker!!)
            }
            stickerView.handlingSticker = null
            stickerView.invalidate()
            activity.videoRender.glSurfaceView.queueEvent(
                FilterRemoveTask(activity.videoRender, sticker.stickerId)
            )
        }

        /**
         * A fragment already added is shown again; otherwise it is added to the panel container.
         * Both use the same slide animations that the recording observer uses to hide panels.
         */
        fun showFragment(activity: MainActivity, fragment: Fragment) {
            if (activity.supportFragmentManager.fragments.contains(fragment)) {
                activity.supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                    .show(fragment)
                    .commit()
            } else {
                activity.supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                    .add(R.id.fl_fragment_container, fragment)
                    .commit()
            }
        }

        /**
         * Moving up slides the container from 0 to minus the back button's height. Moving down
         * slides it from there back to 0, but only when the container is displaced, so a container
         * already at 0 does not jump up and back.
         */
        fun animateVideoContainer(activity: MainActivity, moveUp: Boolean) {
            val from = if (moveUp) 0f else -activity.findViewById<ImageView>(R.id.iv_back).height.toFloat()
            val to = if (moveUp) -activity.findViewById<ImageView>(R.id.iv_back).height.toFloat() else 0f
            val container = activity.findViewById<ConstraintLayout>(R.id.cl_video_container)
            if (container.translationY != 0f || from == 0f) {
                val animator = ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, from, to)
                animator.duration = 200L
                animator.interpolator = AccelerateDecelerateInterpolator()
                animator.start()
            }
        }

        /**
         * Puts every overlay sticker into the pose its render model has at time. Video models get
         * their position keyframe converted to a matrix; line models get their box fitted from
         * strokes. The overlay is redrawn once at the end.
         */
        fun updateStickerKeyframes(activity: MainActivity, time: Int) {
            val stickerView = activity.findViewById<StickerView>(R.id.sticker_view)
            for (model in activity.videoRender.modelList) {
                if (model is VideoRenderModel) {
                    val keyframe = findPositionKeyframe(model.keyframes, time)
                    val sticker = stickerView.stickers.firstOrNull { it.stickerId == model.uniqueId }
                    if (sticker != null) {
                        // Convert the keyframe's GL translation into offsets relative to the sticker view
                        val glTranslation = PointF(keyframe.translateX, keyframe.translateY)
                        val translation = PointF()
                        val aspect = activity.videoRender.transform.aspect
                        // For wide output the x part is divided by the aspect as well as halved,
                        // and for tall output y is multiplied by it. With aspect 2, x 1 and y 0.5
                        // the result is x 0.25 and y -0.25. The converted values are written back
                        // onto the keyframe that was found.
                        if (aspect >= 1f) {
                            translation.x = glTranslation.x / 2f / aspect
                            translation.y = -glTranslation.y / 2f
                        } else {
                            translation.x = glTranslation.x / 2f
                            translation.y = aspect * glTranslation.y / -2f
                        }
                        keyframe.translateX = translation.x
                        keyframe.translateY = translation.y
                        val scale = keyframe.scale
                        // The fractions become pixels from the view centre, minus the centre point
                        // scaled by the keyframe scale.
                        val left = keyframe.translateX * stickerView.width + stickerView.width / 2 -
                            sticker.getCenterPoint().x * scale
                        val top = keyframe.translateY * stickerView.height + stickerView.height / 2 -
                            sticker.getCenterPoint().y * scale
                        // Order matters: scale first, then translate, then rotate about the centre
                        // after mapping, so the rotation pivots on where the sticker now sits.
                        sticker.matrix.setScale(scale, scale)
                        sticker.matrix.postTranslate(left, top)
                        sticker.matrix.postRotate(-keyframe.angle, sticker.getMappedCenterPoint().x, sticker.getMappedCenterPoint().y)
                    }
                } else if (model is LineRenderModel) {
                    activity.adjustStickerBounds(model, time)
                }
            }
            stickerView.invalidate()
        }
    }
}
