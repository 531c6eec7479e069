package com.brinelin.vidLight.ui.activity

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import app.ads.AdsProvider
import app.analytics.AnalyticsLogger
import app.callbacks.BaseActivity
import app.callbacks.InspirationLoadRunnable
import app.editor.ui.VideoUrlAdapter
import app.media.AppConfig
import app.media.AppUtils
import app.media.VideoScrollCallback
import app.media.VideoScrollListener
import app.media.VideoSnapHelper
import c.i.b.c.b0
import c.i.b.c.i1.s
import c.i.b.c.m1.g0.e
import c.i.b.c.m1.g0.v
import c.i.b.c.m1.o_2
import c.i.b.c.m1.q_2
import c.i.b.c.m1.u
import c.i.b.c.n1.d0
import c.i.b.c.n1.f_2
import c.i.b.c.r0
import c.i.b.c.x
import c.i.b.c.x0
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.FeatureVideoModel
import com.leochuan.ScaleLayoutManager
import kotlinx.android.synthetic.main.activity_inspiration.*
import java.io.File
import p.a.a.c_2

class InspirationActivity : BaseActivity(), c_2 {
    var player: b0? = null
    var mediaSourceFactory: s.a? = null
    var videoCache: v? = null
    var adapter: VideoUrlAdapter? = null
    var currentVideo: FeatureVideoModel? = null
    val videoList = mutableListOf<FeatureVideoModel>()
    val snapHelper by lazy { VideoSnapHelper() }
    var isVideoLoaded = false

    override fun getLayoutId(): Int {
        return R.layout.activity_inspiration
    }

    override fun initData() {
        // A missing or wrongly typed extra leaves videoList empty. finish() only schedules
        // closing, so the code below still runs.
        val list = intent.getSerializableExtra("feature_video_list") as? ArrayList<FeatureVideoModel>
        if (list != null) {
            videoList.addAll(list)
        } else {
            finish()
        }
        val selectedIndex = intent.getIntExtra("feature_video_index", -1)
        if (selectedIndex == -1) {
            finish()
        }
        // An index outside videoList creates no player. Every player?. call in this class then
        // does nothing, and playVideo returns early because mediaSourceFactory stays null.
        if (selectedIndex in videoList.indices) {
            currentVideo = videoList[selectedIndex]

            // Posted so the scroll runs on a later message, after the adapter built below exists,
            // rather than during this call.
            rv_videos.post {
                rv_videos.scrollToPosition(selectedIndex)
            }

            val renderersFactory = c.i.b.c.z(this)
            val trackSelector = c.i.b.c.k1.c_2(this)
            val loadControl = x()
            val bandwidthMeter = o_2.j(this)
            // Falls back to the main looper when the calling thread has no looper.
            val looper = Looper.myLooper() ?: Looper.getMainLooper()
            val analyticsCollector = c.i.b.c.a1.a(f_2.a)
            AppUtils.checkState(true)
            val exoPlayer = x0(
                this,
                renderersFactory,
                trackSelector,
                loadControl,
                bandwidthMeter,
                analyticsCollector,
                f_2.a,
                looper
            )

            // Repeat mode 1: loop the current video
            exoPlayer.setRepeatMode(1)
            exoPlayer.o(true)
            player = exoPlayer

            val userAgent = d0.F(this, "vidLight")
            val upstreamFactory = q_2(this, userAgent)
            val cacheDir = File(AppUtils.getContext(AppConfig.INSTANCE).externalCacheDir.toString() + "/video_cache")
            FileUtils.createOrExistsDir(cacheDir)
            videoCache = v(
                cacheDir,
                c.i.b.c.m1.g0.t(100L * 1024 * 1024),
                c.i.b.c.c1.c_2(this)
            )
            val cacheDataSinkFactory = e(videoCache!!, Long.MAX_VALUE)
            val cacheDataSourceFactory = c.i.b.c.m1.g0.g_2(
                    videoCache!!,
                    upstreamFactory,
                    u.a(),
                    cacheDataSinkFactory,
                    3,
                    null
            )
            mediaSourceFactory = s.a(cacheDataSourceFactory)

            player_view.setPlayer(player)

            playVideo(currentVideo?.homemp4Url)
        }

        // Built from videoList in the same order, so an adapter position is also a valid videoList
        // index in the scroll callbacks.
        adapter = VideoUrlAdapter(videoList.map { it.homemp4Url })
    }

    fun playVideo(homeMp4Url: String?) {
        // A null URL leaves whatever was playing before unchanged.
        if (homeMp4Url == null) return

        val mediaSource = mediaSourceFactory?.a(Uri.parse(homeMp4Url))
        if (mediaSource != null) {
            player?.a(mediaSource)
        }
    }

    override fun initView() {
        snapHelper.attachToRecyclerView(rv_videos)

        // Scale layout builder settings
        val builder = ScaleLayoutManager.a(this, SizeUtils.dp2px(10f))
        builder.c = 0.92f
        builder.i = 3
        builder.b = 0
        builder.f = 0.5f
        builder.j = 0
        val layoutManager = ScaleLayoutManager(builder)
        // Throws if called while the RecyclerView is in layout or scroll. requestLayout runs only
        // when p actually changes.
        layoutManager.assertNotInLayoutOrScroll(null)
        if (!layoutManager.p) {
            layoutManager.p = true
            layoutManager.requestLayout()
        }

        rv_videos.layoutManager = layoutManager
        rv_videos.adapter = adapter
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initAction() {
        rv_videos.addOnScrollListener(VideoScrollListener(snapHelper, object : VideoScrollCallback {
            override fun onVideoSelected(position: Int) {
                progress_bar.visibility = View.GONE
                isVideoLoaded = true
                // Setting isVideoLoaded true stops the player listener from changing progress_bar
                // and video_container.
                currentVideo = videoList[position]
            }

            override fun onVideoChanged(position: Int) {
                player?.o(true)
                // While this is false, buffering shows progress_bar and hides video_container, and
                // ready reverses that.
                isVideoLoaded = false
                playVideo(videoList[position].homemp4Url)
            }

            override fun onVideoDeselected() {
                isVideoLoaded = true
                progress_bar.visibility = View.GONE
                player?.o(false)
                video_container.visibility = View.INVISIBLE
            }
        }))

        iv_back.setOnClickListener {
            onBackPressed()
        }

        tv_start_making.setOnClickListener {
            val name = currentVideo?.name ?: "unknown"
            AnalyticsLogger.INSTANCE.logEvent(
                "InspirationVideoStar",
                hashMapOf<String, Any>("InspirationVideoName" to name)
            )
            // If the permission is missing, it is requested with code 1. The result reaches c
            // (granted) or a (denied) through the forwarding in onRequestPermissionsResult.
            if (c.k.a.a.c.h.a.L(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                buildCompletable().c(InspirationLoadRunnable(this))
            } else {
                c.k.a.a.c.h.a.h0(
                    this,
                    getString(R.string.permission_tip),
                    1,
                    "android.permission.READ_EXTERNAL_STORAGE"
                )
            }
        }

        video_container.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                player?.o(false)
            }
            // Returning false leaves the touch unconsumed, so other handling of the same gesture
            // still sees it.
            false
        }
        rv_videos.setOnClickListener {
            if (player != null) {
                player!!.o(!player!!.f())
            }
        }

        ib_play.setOnClickListener {
            player?.o(true)
        }

        // Registered only if initData created a player.
        player?.k(object : r0.a {
            override fun r(playWhenReady: Boolean, playbackState: Int) {
                // ib_play is visible exactly when the listener reports playWhenReady as false.
                ib_play.visibility = if (playWhenReady) View.GONE else View.VISIBLE
                when (playbackState) {
                    // Buffering
                    2 -> {
                        if (!isVideoLoaded) {
                            progress_bar.visibility = View.VISIBLE
                            video_container.visibility = View.INVISIBLE
                        }
                    }
                    // Ready
                    3 -> {
                        if (!isVideoLoaded) {
                            progress_bar.visibility = View.GONE
                            video_container.visibility = View.VISIBLE
                        }
                    }
                }
            }
        })
    }

    override fun c(requestCode: Int, perms: List<String>) {
        buildCompletable().c(InspirationLoadRunnable(this))
    }

    override fun a(requestCode: Int, perms: List<String>) {
        AppUtils.showPermissionDenied(this, R.string.permission_tip)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this forwarding, neither c nor a would be called after the permission dialog.
        c.k.a.a.c.h.a.c0(requestCode, permissions, grantResults, this)
    }

    @SuppressLint("CheckResult")
    override fun onBackPressed() {
        val name = currentVideo?.name ?: "unknown"
        AnalyticsLogger.INSTANCE.logEvent(
            "InspirationVideoClosedClick",
            hashMapOf<String, Any>("InspirationVideoName" to name)
        )
        // finish() is called here instead of super.onBackPressed(), so the screen closes only
        // after this cleanup.
        buildCompletable().c {
            player?.release()
            mediaSourceFactory = null
            videoCache?.p()
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        AdsProvider.adManager?.onPause()
        // onResume does not call o(true), so playback restarts only through ib_play or a video
        // change.
        player?.o(false)
    }

    override fun onResume() {
        super.onResume()
        AdsProvider.adManager?.onResume()
    }

    override fun onDestroy() {
        AdsProvider.adManager?.onDestroy()
        player?.release()
        mediaSourceFactory = null
        videoCache?.p()
        super.onDestroy()
    }
}
