/*
 * Shows a finished video in an ExoPlayer view and offers to save it or share it. initData reads
 * the path and flag passed by start, builds and prepares the player, and sizes the container to
 * the video. initView shows a one-time rating dialog and wires the seek bar, and initAction
 * attaches the click listeners from this package. wasPlaying is shared by onPause, onResume and
 * the play button listener to keep the player and the button's selected state in step. Saving goes
 * through EasyPermissions, whose grant callback leads to saveVideo.
 */
package com.brinelin.vidLight.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import app.callbacks.BaseActivity
import app.callbacks.DialogDismissListener
import app.callbacks.PlayerStateListener
import app.callbacks.ShareConfirmListener
import app.callbacks.ShareRatingListener
import app.media.AppUtils
import app.media.PreferenceStoreImpl
import app.media.VideoMetadataReader
import app.media.isAppScore

import com.blankj.utilcode.util.BarUtils
import com.brinelin.vidLight.R
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_share.*

import per.wsj.library.AndRatingBar

import pub.devrel.easypermissions.EasyPermissions

class ShareActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {
    var disposable : Disposable? = null
    var projectPath: String? = null
    /**
     * Whether playback should run when the screen is visible; onPause stores it, onResume applies
     * it, and option 0 toggles it.
     */
    var wasPlaying: Boolean = false
    var isFromHome: Boolean = false
    /**
     * True only while the user drags the seek bar, so onProgressChanged seeks only for those
     * drags.
     */
    var isSeeking: Boolean = false

    companion object {
        @JvmStatic
        fun openMarket(mActivity: ShareActivity) {
            try {
                val uri = Uri.parse(
                    "market://details?id=" + mActivity.packageName
                )
                val intent = Intent(Intent.ACTION_VIEW, uri)
                mActivity.startActivity(intent)
            } catch (e: Exception) {
            }
        }

        /**
         * The extra keys must match those read in initData, including "preject_path" as spelled.
         */
        @JvmStatic
        fun start(
            context: Context,
            isFromHome: Boolean,
            projectPath: String
        ) {
            Intent(context, ShareActivity::class.java).apply {
                putExtra("is_from_home", isFromHome)
                putExtra("preject_path", projectPath)
                context.startActivity(this)
            }
        }
    }

    // permissions denied
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // hint asking to open the file write permission
        val reason = getString(R.string.permission_tip)
        AppUtils.showToast(this, reason)
    }

    // permissions granted
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // Reached once the storage request made by option 1 (request code 10) is granted, so the
        // save runs as if the permission had already been held.
        saveVideo()
    }

    /**
     * Option indices map to play/pause 0, save 1, Facebook 2, Instagram 3 and more 4; the back and
     * home listeners ignore repeat taps for 500 ms.
     */
    override fun initAction() {
        iv_back.apply {
            setOnClickListener(ShareBackClickListener(this, 500L, this@ShareActivity))
        }

        ib_video_controller.apply {
            setOnClickListener(ShareOptionClickListener(0, this@ShareActivity))
        }

        tv_save.apply {
            setOnClickListener(ShareOptionClickListener(1, this@ShareActivity))
        }

        tv_face_book.apply {
            setOnClickListener(ShareOptionClickListener(2, this@ShareActivity))
        }

        tv_instagram.apply {
            setOnClickListener(ShareOptionClickListener(3, this@ShareActivity))
        }

        tv_more.apply {
            setOnClickListener(ShareOptionClickListener(4, this@ShareActivity))
        }

        iv_home.apply {
            setOnClickListener(HomeClickListener(this,500L,this@ShareActivity))
        }
    }

    override fun initData() {
        isFromHome = intent.getBooleanExtra("is_from_home", false)
        projectPath = intent.getStringExtra("preject_path")

        // A null, missing, unreadable or directory path only shows a toast; setup continues
        // afterwards.
        if (projectPath?.let { File(it).run { exists() && canRead() && !isDirectory } } != true) {
            AppUtils.showToast(this, "Failed to open video")
        }
        val context = this

        val renderersFactory = DefaultRenderersFactory(context)
        val trackSelector = DefaultTrackSelector(context)
        val loadControl = DefaultLoadControl()
        val bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context)
        // Uses the calling thread's looper, or the main looper if that thread has none, so player
        // callbacks arrive on that thread.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val analyticsCollector = AnalyticsCollector(Clock.DEFAULT)
        val clock = Clock.DEFAULT

        val player = SimpleExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setBandwidthMeter(bandwidthMeter)
            .setAnalyticsCollector(analyticsCollector)
            .setClock(clock)
            .setLooper(looper)
            .build()
        // SaveVideoOnSubscribe reads the duration on an io thread: ExoPlayer 2.11 only logged that, 2.14 throws.
        player.setThrowsWhenUsingWrongThread(false)

        player?.playWhenReady = true

        val userAgent = Util.getUserAgent(context, context.getString(R.string.app_name))

        val dataSourceFactory =
            DefaultDataSourceFactory(context, userAgent)
        val extractorsFactory : DefaultExtractorsFactory = DefaultExtractorsFactory()
        val drmSessionManager : DrmSessionManager = DrmSessionManager.DUMMY

        // A plain file path has no URI scheme, which the default data source reads as a local
        // file; loading is rechecked every 1048576 bytes (1 MiB).
        val mediaSource: ProgressiveMediaSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
            .setDrmSessionManager(drmSessionManager)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())
            .setContinueLoadingCheckIntervalBytes(1048576)
            .createMediaSource(MediaItem.fromUri(Uri.parse(projectPath)))
        player?.prepare(mediaSource)

        player_view.setPlayer(player);

        // Coming from home starts playback at once and marks the button as playing; the flag is
        // cleared so this runs only once.
        if (isFromHome) {
            player_view.getPlayer()?.playWhenReady = true;
            wasPlaying = true
            ib_video_controller.isSelected = true;
            isFromHome = false;
        }

        player_view?.player?.addListener(PlayerStateListener(this, player))

        // The cast throws if projectPath is null; a 1920×1080 video gives a ratio of 1920 / 1080 ≈
        // 1.78.
        val videoSize =  VideoMetadataReader.getVideoSize(projectPath as String)
        video_container.setAspectRatio(videoSize.width.toFloat() / videoSize.height)
    }

    override fun initView() {


        // The flag is set right after the dialog is shown, so it appears on the first visit only.
        if (!PreferenceStoreImpl.isAppScore) {
            val view = layoutInflater.inflate(R.layout.dialog_app_score, null)
            var params: WindowManager.LayoutParams?
            val dialog = AlertDialog.Builder(this)
                .setView(view)
                .create()
            view.findViewById<AndRatingBar>(R.id.rating_bar).setOnRatingChangeListener(
                ShareRatingListener(this, view))
            view.findViewById<ImageView>(R.id.iv_close).setOnClickListener(DialogDismissListener(dialog))
            view.findViewById<TextView>(R.id.tv_submit).setOnClickListener(ShareConfirmListener(this, dialog))
            // Back presses and outside taps cannot close the dialog; only the listeners on its own
            // views can.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.window?.decorView?.setPadding(0, 0, 0, 0)
            dialog.window?.setBackgroundDrawableResource(R.color.view75)
            // The window attributes are reassigned after setting the width, so the dialog spans
            // the full screen width.
            params = dialog.window?.attributes
            params?.width = WindowManager.LayoutParams.MATCH_PARENT
            dialog.window?.attributes = params
            dialog.show()
            PreferenceStoreImpl.isAppScore = true
        }

        BarUtils.setStatusBarColor(this,
            Color.BLACK
        )

        tv_current_duration.text = AppUtils.formatDuration(0)
        // Read once at setup, so it shows 0 when no player is attached yet.
        tv_total_duration.text = AppUtils.formatDuration(player_view.player?.duration?.toInt() ?: 0)

        // Seek bar progress is passed to seekTo, so it is taken as milliseconds.
        seek_bar_progress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                if (isSeeking) {
                    player_view.player?.seekTo(progress.toLong())
                }
            }

            // Dragging pauses playback and clears the button, but wasPlaying stays as it was.
            override fun onStartTrackingTouch(seek: SeekBar) {
                isSeeking = true
                player_view.player?.playWhenReady = false
                ib_video_controller.isSelected = false
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
                isSeeking = false
            }
        })
    }

    /**
     * Does nothing when projectPath is null; the copy runs on an io thread and the toast is shown
     * on the main thread, with the error branch covering failures that are not caught inside the
     * copy.
     */
    @SuppressLint("CheckResult")
    fun saveVideo() {
        projectPath?.let {
            Observable.create(
                SaveVideoOnSubscribe(
                    it,
                    this
                )
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ isSuccess ->
                    AppUtils.showToast(this@ShareActivity, if (isSuccess) R.string.save_successful else R.string.save_video_failed)
                }, {
                    AppUtils.showToast(this@ShareActivity, R.string.save_video_failed)
                })
        }
    }

    /**
     * Stops, releases the player and disposes before finishing, so leaving by back frees the
     * player right away.
     */
    override fun onBackPressed() {
        // Stop, release and dispose happen before finish, so leaving by back frees the player
        // right away. ShareBackClickListener also ends up here.
        player_view.player?.playWhenReady = false
        player_view.player?.stop()
        player_view.player?.release()
        disposable?.dispose()
        finish()
    }

    override fun onPause() {
        super.onPause()
        // isPlaying is read before pausing so that onResume can restore the same state.
        wasPlaying = player_view?.player?.isPlaying?: false;
        ib_video_controller.isSelected = false;
        player_view?.player?.playWhenReady = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions turns the result into the onPermissionsGranted or onPermissionsDenied
        // callbacks above.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    override fun onResume() {
        super.onResume()
        ib_video_controller.isSelected = wasPlaying;
        player_view?.player?.playWhenReady = wasPlaying
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_share
    }
}
