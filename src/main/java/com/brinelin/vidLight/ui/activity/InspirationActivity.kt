/*
 * Shows a horizontal carousel of feature videos passed in the intent and loops the centered one in
 * an ExoPlayer whose media is read through a disk cache. initData builds the video list, player,
 * cache and adapter; initView attaches the scaling layout manager and adapter; initAction wires
 * scroll, touch and player callbacks. The isVideoLoaded flag is shared between the scroll
 * callbacks and the player listener and decides whether buffering shows the progress bar. The
 * player listener is attached only if initData has already created the player. Leaving the screen
 * releases the player and cache, and the start button first needs storage read permission.
 */
package com.brinelin.vidLight.ui.activity

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import app.ads.AdsRegistry
import app.analytics.AnalyticsLogger
import app.callbacks.BaseActivity
import app.callbacks.InspirationLoadRunnable
import app.editor.ui.VideoPreviewAdapter
import app.editor.ui.VideoScrollCallback
import app.editor.ui.VideoScrollListener
import app.editor.ui.VideoSnapHelper
import app.media.AppConfig
import app.media.AppUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.FeatureVideoModel
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.Util
import com.leochuan.ScaleLayoutManager
import kotlinx.android.synthetic.main.activity_inspiration.*
import java.io.File
import pub.devrel.easypermissions.EasyPermissions

class InspirationActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Stays null unless initData finds a valid selected index; every use below is null-safe for
     * that reason.
     */
    var player: ExoPlayer? = null
    var mediaSourceFactory: ProgressiveMediaSource.Factory? = null
    /**
     * Created once per activity and released in onBackPressed and onDestroy.
     */
    var videoCache: SimpleCache? = null
    var adapter: VideoPreviewAdapter? = null
    var currentVideo: FeatureVideoModel? = null
    val videoList = mutableListOf<FeatureVideoModel>()
    val snapHelper by lazy { VideoSnapHelper() }
    /**
     * False only while a newly chosen video is loading; while false, buffering shows the progress
     * bar and hides the video container.
     */
    var isVideoLoaded = false

    override fun getLayoutId(): Int {
        return R.layout.activity_inspiration
    }

    override fun initData() {
        // The cast yields null if the extra is missing or is not an ArrayList.
        val list = intent.getSerializableExtra("feature_video_list") as? ArrayList<FeatureVideoModel>
        if (list != null) {
            videoList.addAll(list)
        } else {
            // finish() does not return, so the method keeps running; with an empty list the index
            // check below fails and only the adapter is built.
            finish()
        }
        // A selectedIndex that is out of range but not -1 (say 5 with three videos) does not
        // finish the activity; it just skips player setup.
        val selectedIndex = intent.getIntExtra("feature_video_index", -1)
        if (selectedIndex == -1) {
            finish()
        }
        if (selectedIndex in videoList.indices) {
            currentVideo = videoList[selectedIndex]

            // Posted so the scroll runs after the RecyclerView has been laid out.
            rv_videos.post {
                rv_videos.scrollToPosition(selectedIndex)
            }

            val renderersFactory = DefaultRenderersFactory(this)
            val trackSelector = DefaultTrackSelector(this)
            val loadControl = DefaultLoadControl()
            val bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this)
            // Uses the calling thread's looper, falling back to the main looper if that thread has
            // none.
            val looper = Looper.myLooper() ?: Looper.getMainLooper()
            val analyticsCollector = AnalyticsCollector(Clock.DEFAULT)
            val exoPlayer = SimpleExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .setAnalyticsCollector(analyticsCollector)
                .setClock(Clock.DEFAULT)
                .setLooper(looper)
                .build()

            // REPEAT_MODE_ONE: loop the current video
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE)
            exoPlayer.playWhenReady = true
            player = exoPlayer

            val userAgent = Util.getUserAgent(this, "vidLight")
            val upstreamFactory = DefaultDataSourceFactory(this, userAgent)
            // The cache lives in its own folder under the external cache directory, created if
            // absent.
            val cacheDir = File(AppUtils.getContext(AppConfig).externalCacheDir.toString() + "/video_cache")
            FileUtils.createOrExistsDir(cacheDir)
            // The evictor limit is 100 * 1024 * 1024 = 104,857,600 bytes; least recently used
            // content is dropped above that.
            videoCache = SimpleCache(
                cacheDir,
                LeastRecentlyUsedCacheEvictor(100L * 1024 * 1024),
                ExoDatabaseProvider(this)
            )
            // A fragment size of Long.MAX_VALUE writes each cached resource as a single file
            // instead of splitting it.
            val cacheDataSinkFactory = CacheDataSink.Factory().setCache(videoCache!!).setFragmentSize(Long.MAX_VALUE)
            // Reads come from the cache file when present and from the network otherwise, writing
            // through to the cache; FLAG_BLOCK_ON_CACHE waits while another reader holds the same
            // range, and FLAG_IGNORE_CACHE_ON_ERROR skips the cache after a cache read error.
            val cacheDataSourceFactory = CacheDataSource.Factory()
                    .setCache(videoCache!!)
                    .setUpstreamDataSourceFactory(upstreamFactory)
                    .setCacheReadDataSourceFactory(FileDataSource.Factory())
                    .setCacheWriteDataSinkFactory(cacheDataSinkFactory)
                    .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            mediaSourceFactory = ProgressiveMediaSource.Factory(cacheDataSourceFactory)

            player_view.setPlayer(player)

            // A null URL makes playVideo return without preparing anything.
            playVideo(currentVideo?.homemp4Url)
        }

        // Built from the URLs in videoList order, so adapter positions match videoList indices
        // used by the scroll callbacks.
        adapter = VideoPreviewAdapter(videoList.map { it.homemp4Url })
    }

    /**
     * Preparing a new source replaces whatever was playing; repeat mode then loops it. Does
     * nothing when the player setup was skipped.
     */
    fun playVideo(homeMp4Url: String?) {
        if (homeMp4Url == null) return

        val mediaSource = mediaSourceFactory?.createMediaSource(MediaItem.fromUri(Uri.parse(homeMp4Url)))
        if (mediaSource != null) {
            player?.prepare(mediaSource)
        }
    }

    override fun initView() {
        snapHelper.attachToRecyclerView(rv_videos)

        // Scale layout builder settings
        val builder = ScaleLayoutManager.Builder(this, SizeUtils.dp2px(10f))
        // Items away from the center shrink to 92% and fade to 50% alpha.
        builder.setMinScale(0.92f)
        builder.setMaxVisibleItemCount(3)
        // 0 is the horizontal orientation constant.
        builder.setOrientation(0)
        builder.setMinAlpha(0.5f)
        builder.setDistanceToBottom(0)
        val layoutManager = ScaleLayoutManager(builder)
        // Throws if called while the RecyclerView is in layout or scroll. requestLayout runs only
        // when the setting actually changes.
        layoutManager.setEnableBringCenterToFront(true)

        rv_videos.layoutManager = layoutManager
        rv_videos.adapter = adapter
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initAction() {
        // Each callback indexes videoList directly, so the positions reported must lie in its
        // range.
        rv_videos.addOnScrollListener(VideoScrollListener(snapHelper, object : VideoScrollCallback {
            override fun onVideoSelected(position: Int) {
                progress_bar.visibility = View.GONE
                // Marks the video as settled so later buffering no longer hides the container.
                isVideoLoaded = true
                currentVideo = videoList[position]
            }

            override fun onVideoChanged(position: Int) {
                player?.playWhenReady = true
                // Reset before preparing, so the next STATE_BUFFERING shows the progress bar and
                // STATE_READY reveals the container.
                isVideoLoaded = false
                playVideo(videoList[position].homemp4Url)
            }

            override fun onVideoDeselected() {
                // Setting the flag keeps the player listener from showing the container again
                // while nothing is selected.
                isVideoLoaded = true
                progress_bar.visibility = View.GONE
                player?.playWhenReady = false
                video_container.visibility = View.INVISIBLE
            }
        }))

        iv_back.setOnClickListener {
            onBackPressed()
        }

        tv_start_making.setOnClickListener {
            // Falls back to "unknown" when no video was chosen.
            val name = currentVideo?.name ?: "unknown"
            AnalyticsLogger.logEvent(
                "InspirationVideoStar",
                hashMapOf<String, Any>("InspirationVideoName" to name)
            )
            // If the permission is missing, it is requested with code 1. The result reaches
            // onPermissionsGranted or onPermissionsDenied through the forwarding in
            // onRequestPermissionsResult.
            if (EasyPermissions.hasPermissions(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                buildCompletable().subscribe(InspirationLoadRunnable(this))
            } else {
                EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.permission_tip),
                    1,
                    "android.permission.READ_EXTERNAL_STORAGE"
                )
            }
        }

        // Pausing on press; returning false leaves the touch unconsumed for other handlers.
        video_container.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                player?.playWhenReady = false
            }
            false
        }
        rv_videos.setOnClickListener {
            if (player != null) {
                // Toggles between paused and playing.
                player!!.playWhenReady = !player!!.playWhenReady
            }
        }

        ib_play.setOnClickListener {
            player?.playWhenReady = true
        }

        // Attached only if the player already exists at this point.
        player?.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // The play button shows whenever playback is paused.
                ib_play.visibility = if (playWhenReady) View.GONE else View.VISIBLE
                when (playbackState) {
                    // Buffering
                    Player.STATE_BUFFERING -> {
                        // Example: after a swipe sets isVideoLoaded false, BUFFERING shows the
                        // spinner and hides the video; the following READY reverses both.
                        if (!isVideoLoaded) {
                            progress_bar.visibility = View.VISIBLE
                            video_container.visibility = View.INVISIBLE
                        }
                    }
                    // Ready
                    Player.STATE_READY -> {
                        if (!isVideoLoaded) {
                            progress_bar.visibility = View.GONE
                            video_container.visibility = View.VISIBLE
                        }
                    }
                }
            }
        })
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // Runs the same load as the start button once the permission is granted.
        buildCompletable().subscribe(InspirationLoadRunnable(this))
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        AppUtils.showToast(this, R.string.permission_tip)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The framework result is handled first, then handed to EasyPermissions.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this forwarding, neither callback would be called after the permission dialog.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    @SuppressLint("CheckResult")
    override fun onBackPressed() {
        val name = currentVideo?.name ?: "unknown"
        AnalyticsLogger.logEvent(
            "InspirationVideoClosedClick",
            hashMapOf<String, Any>("InspirationVideoName" to name)
        )
        // Release and finish happen only after the completable completes.
        buildCompletable().subscribe {
            player?.release()
            mediaSourceFactory = null
            videoCache?.release()
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Ads are paused alongside the activity and resumed in onResume.
        AdsRegistry.adManager?.onPause()
        // onResume does not resume playback, so it restarts only through ib_play or a video
        // change.
        player?.playWhenReady = false
    }

    override fun onResume() {
        super.onResume()
        AdsRegistry.adManager?.onResume()
    }

    override fun onDestroy() {
        AdsRegistry.adManager?.onDestroy()
        // Covers exits that do not pass through onBackPressed.
        player?.release()
        mediaSourceFactory = null
        videoCache?.release()
        super.onDestroy()
    }
}
