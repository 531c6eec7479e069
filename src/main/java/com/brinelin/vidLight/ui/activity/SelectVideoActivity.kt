/*
 * Lets the user browse device media grouped by album and pick one item. A video opens
 * TrimmerActivity; an image is copied to a file on an IO thread, and showTranscodeDialog can
 * encode a source into a short MP4 behind a full-screen dialog. initData observes the view model's
 * albums, refills materialSourceMap and the album panel, and notifies the ViewPager2 adapter built
 * over that same map. Picking an album in TopAlbumSelectView replaces the map entries. The fold
 * icon and the title both toggle that panel and keep the icon's selected state matching it.
 */
package com.brinelin.vidLight.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import app.gallery.AlbumRefreshViewModel
import app.editor.ui.MaterialCategoryAdapter
import app.callbacks.BaseActivity
import app.callbacks.SelectErrorConsumer
import app.callbacks.TabTitleConfigurer
import app.callbacks.ImageUriToPathSource
import app.callbacks.VideoSelectedConsumer
import app.callbacks.VideoTaskListener
import app.analytics.AnalyticsLogger
import app.media.AppConfig
import app.media.AppUtils
import app.encoder.VideoRecorder

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.FileUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.AlbumModel
import com.brinelin.vidLight.model.VideoMaterialInfo
import com.brinelin.vidLight.ui.view.TopAlbumSelectView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_select_video.*

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * SelectVideoActivity - Video/Image selection screen
 */
class SelectVideoActivity : BaseActivity() {

    /**
     * Assigned at the start of initData; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: AlbumRefreshViewModel
    /**
     * Null until initData creates it over materialSourceMap.
     */
    var pagerAdapter: MaterialCategoryAdapter? = null

    /**
     * Keys are "All", "Video" and "Image". MaterialCategoryAdapter is built over this map. Entries
     * are replaced in place and then notifyDataSetChanged is called, so the map object itself is
     * never swapped.
     */
    private val materialSourceMap = HashMap<String, List<VideoMaterialInfo>>()
    /**
     * Set to the transcoding dialog each time showTranscodeDialog runs; nothing in this class
     * dismisses or clears it.
     */
    var albumDialog: AlertDialog? = null

    companion object {
        /**
         * Starts SelectVideoActivity.
         *
         * @param context Activity context
         */
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, SelectVideoActivity::class.java))
        }

        /**
         * Loads [uri] as [videoName] off the main thread and reports the result back to [context].
         *
         * @param context Activity context
         * @param uri Source URI
         * @param videoName Output filename
         */
        @JvmStatic
        fun copyUriToFile(context: SelectVideoActivity, uri: Uri, videoName: String) {
            // The source does the copy; its result goes to VideoSelectedConsumer and any error
            // goes to SelectErrorConsumer, both on the main thread.
            val source = ImageUriToPathSource(uri, videoName)
            // Run the source in the background and deliver the result on the main thread
            Observable.create(source)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    VideoSelectedConsumer(context),
                    SelectErrorConsumer(context)
                )
        }

        /**
         * Shows transcoding dialog and starts encoding the source into output.mp4.
         *
         * @param activity SelectVideoActivity instance
         * @param videoPath Path of the source to encode
         */
        @SuppressLint("InflateParams")
        @JvmStatic
        fun showTranscodeDialog(activity: SelectVideoActivity, videoPath: String) {
            val contentView = LayoutInflater.from(activity)
                .inflate(R.layout.layout_transcode_dialog, null)
            val dialog = AlertDialog.Builder(activity).create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            // The dialog ignores back presses and outside touches. It is shown first, then its
            // window is made transparent, unpadded and full-screen, and only then is the inflated
            // layout set as its content.
            dialog.show()
            activity.albumDialog = dialog
            dialog.window?.setBackgroundDrawableResource(R.color.transparent)
            dialog.window?.decorView?.setPadding(0, 0, 0, 0)
            val attr = dialog.window?.attributes
            attr?.width = WindowManager.LayoutParams.MATCH_PARENT
            attr?.height = WindowManager.LayoutParams.MATCH_PARENT
            dialog.window?.attributes = attr
            dialog.setContentView(contentView)
            // Every call targets the same temp/output.mp4 path.
            val outputPath = AppConfig.getFilePath("temp${File.separator}output.mp4")
            FileUtils.createOrExistsFile(outputPath)
            // The length is five seconds expressed in microseconds, 5,000,000.
            val duration = TimeUnit.SECONDS.toMicros(5)
            // With inJustDecodeBounds, decodeFile fills only outWidth and outHeight and allocates
            // no pixels. If the file cannot be decoded, both are -1.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(videoPath, options)
            val width = options.outWidth
            val height = options.outHeight
            // Fit into 1080x1920 and round both sides down to even values
            val size = if (width > 1080 || height > 1920) {
                var newHeight: Int = 1920
                var newWidth: Int = 1080
                if (width * 1920 > height * 1080) newHeight = (height.toFloat() / width * 1080).toInt()
                else newWidth = (width.toFloat() / height * 1920).toInt()
                Size(newWidth - newWidth % 2, newHeight - newHeight % 2)
            } else Size(
                width - width % 2,
                height - height % 2
            )

            val listener = VideoTaskListener(activity, outputPath)
            val recorder = VideoRecorder(outputPath, videoPath, listener, size, duration)
            recorder.isRequested = true
            recorder.tryStart()
        }
    }

    /**
     * Each listener receives its own view and a 500 ms click lockout.
     */
    override fun initAction() {
        findViewById<ImageView>(R.id.iv_back).let { it.setOnClickListener(BackClickListener(it, 500L, this)) }

        // Choosing an album swaps all three map entries for that album's media, with All listing
        // videos before images. It then refreshes the pager, hides the panel, shows the album name
        // as the title and unselects the fold icon so it matches the closed panel.
        findViewById<TopAlbumSelectView>(R.id.top_album_select_view).onItemClick = { item ->
            materialSourceMap["Video"] = item.videoList
            materialSourceMap["Image"] = item.imageList
            materialSourceMap["All"] = item.videoList + item.imageList
            view_pager2?.adapter?.notifyDataSetChanged()
            top_album_select_view.hide()
            findViewById<TextView>(R.id.tv_title).text = item.albumName
            iv_fold.isSelected = false
        }

        findViewById<ImageView>(R.id.iv_fold).let { it.setOnClickListener(FoldClickListener(it, 500L, this)) }
        findViewById<TextView>(R.id.tv_title).let { it.setOnClickListener(TitleClickListener(it, 500L, this)) }
    }

    /**
     * AndroidViewModelFactory builds an AndroidViewModel with the application, and
     * ViewModelProvider keeps it across configuration changes.
     */
    override fun initData() {
        // 使用 ViewModel 架构获取相册数据
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application)).get(AlbumRefreshViewModel::class.java)
        // Runs on every albums emission. It merges the videos and images of all albums, so All
        // holds every video followed by every image.
        viewModel.albums.observe(this) { albumList ->
            val allVideoList = ArrayList<VideoMaterialInfo>()
            val allImageList = ArrayList<VideoMaterialInfo>()
            for (album in albumList) {
                allVideoList.addAll(album.videoList)
                allImageList.addAll(album.imageList)
            }

            // 预计算各种视图的数据
            materialSourceMap["All"] = allVideoList + allImageList
            materialSourceMap["Video"] = allVideoList
            materialSourceMap["Image"] = allImageList

            // The panel list starts with a Recent entry holding every item, followed by the real
            // albums; the !! cannot fail because All was just set.
            val source = ArrayList<AlbumModel>()
            source.add(AlbumModel("Recent", materialSourceMap["All"]!!))
            source.addAll(albumList)
            top_album_select_view.setData(source)

            view_pager2?.adapter?.notifyDataSetChanged()

            // A new mediator is attached on each emission. With autoRefresh set to false it does
            // not rebuild tabs when the adapter changes, and TabTitleConfigurer supplies each
            // tab's title.
            TabLayoutMediator(
                tab_select_material,
                view_pager2,
                false,
                TabTitleConfigurer(this)
            ).attach()
        }
        // The adapter reads materialSourceMap itself, so the in-place updates made by the observer
        // and by the album picker reach it through notifyDataSetChanged.
        pagerAdapter = MaterialCategoryAdapter(materialSourceMap)
        view_pager2.adapter = pagerAdapter
        // A video opens TrimmerActivity only if AppUtils.isVideoValid accepts its URI; otherwise
        // the click does nothing. Any other item is copied under the current time in milliseconds
        // plus .mp4.
        pagerAdapter?.onMaterialClick = {
            if (it.isVideo) {
                if (AppUtils.isVideoValid(it.uri)) {
                    val intent = Intent(this, TrimmerActivity::class.java)
                    intent.putExtra("video_uri", it.uri)
                    startActivity(intent)
                }
            } else {
                val videoName = (System.currentTimeMillis().toString() + ".mp4")
                SelectVideoActivity.copyUriToFile(this, it.uri, videoName)
            }
        }

        // 触发相册加载
        viewModel.loadAlbums()
    }

    /**
     * The exit animation is set right after super.finish(), which is when
     * overridePendingTransition takes effect for a closing activity.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.component_menu_toast_visible, R.anim.component_menu_toast_invisible)
    }

    @SuppressLint("CheckResult")
    override fun initView() {
        iv_fold.isSelected = false
        AnalyticsLogger.logEvent("AlbumInterImpression", HashMap())

        BarUtils.setStatusBarColor(this, Color.BLACK)

        tab_select_material.setSelectedTabIndicator(R.drawable.ic_indicator_drafting)
        // Selects the first tab at start.
        tab_select_material.getTabAt(0)?.select()
        tab_select_material.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The tab title is compared with the three map keys; any other title logs nothing.
                when (tab?.text) {
                    "Video" -> {
                        AnalyticsLogger.logEvent("VideoCatalogClick", HashMap())
                    }

                    "Image" -> {
                        AnalyticsLogger.logEvent("PhotoCatalogClick", HashMap())
                    }

                    "All" -> {
                        AnalyticsLogger.logEvent("AllCatalogClick", HashMap())
                    }
                }
                // Convert tab to TextView
                val textView = tab?.view?.getChildAt(1) as TextView
                val shadowColor = AppUtils.getColorCompat(resources, R.color.white_30)
                textView.setShadowLayer(10f, 0f, 0f, shadowColor)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // FLAG_IGNORE_GLOBAL_SETTING asks for the vibration even when the system haptic
                // setting is off.
                tab?.view?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                val textView = tab?.view?.getChildAt(1) as TextView
                textView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
            }
        })
    }

    /**
     * The on-screen back arrow also reaches this method through BackClickListener, so both paths
     * log the event before the activity closes.
     */
    override fun onBackPressed() {
        AnalyticsLogger.logEvent("AlbumBackClick", HashMap())
        super.onBackPressed()
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The enter animation pair is set before super.onCreate.
        overridePendingTransition(R.anim.component_menu_toast_enter_illumination, R.anim.component_menu_toast_visible)
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId(): Int = R.layout.activity_select_video

}
