/*
 * Runs the home screen: it sets up the ad registry with an AppLovinAdManager on creation, lists
 * local video projects from LocalVideoViewModel in one RecyclerView and config-driven inspiration
 * items in another, and sends taps to the share, inspiration, settings, VIP and video-picking
 * screens. The projectPaths list is the state shared between the view model observer and the
 * project adapter. The project adapter's selectedPosition is read in dispatchTouchEvent to close
 * an open delete button when a touch lands elsewhere. Opening the video picker goes through a
 * storage permission check, with EasyPermissions feeding results back into the permission
 * callbacks.
 */
package com.brinelin.vidLight.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ads.AdSdkInitListener
import app.ads.AdsRegistry
import app.ads.AdType
import app.ads.Placement
import app.ads.applovin.AppLovinAdManager
import com.airbnb.lottie.LottieAnimationView
import app.analytics.AnalyticsLogger
import app.media.AppUtils
import app.media.PreferenceStoreImpl
import app.media.isFirstLaunch
import app.media.isVip
import app.editor.ui.InspirationAdapter
import app.editor.ui.VideoThumbnailAdapter
import app.callbacks.BaseActivity
import app.gallery.LocalVideoViewModel
import com.brinelin.vidLight.R
import com.brinelin.vidLight.common.config.AppConfigManager
import pub.devrel.easypermissions.EasyPermissions

class HomeActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {
    var projectAdapter: VideoThumbnailAdapter? = null
    var inspirationAdapter: InspirationAdapter? = null
    /**
     * Assigned in initView; onNewIntent uses it, so a call before initView would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var mViewModel: LocalVideoViewModel
    /**
     * Filled only by the localVideoPaths observer; it is the list handed to VideoThumbnailAdapter.
     */
    val projectPaths = arrayListOf<String>()


    /**
     * When this activity is not the root of its task, it finishes at once: BaseActivity then skips
     * initView and initAction, and onCreate the ad initialisation.
     */
    override fun initData() {
        if (!isTaskRoot) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return

        try {
            // 初始化广告
            val placements = mutableListOf<Placement>()
            // Only the first entry of each placement list is used. A null anywhere in the chain
            // leaves that ad type out, but an empty list makes get(0) throw, and the catch below
            // then logs it and skips the rest of the ad setup.
            AppConfigManager.appConfigBean?.ads_display_config?.intPlacementIds?.get(0)?.pid?.let {
                placements.add(Placement(AdType.INTERSTITIAL, it))
            }
            AppConfigManager.appConfigBean?.ads_display_config?.rewardPlacementIds?.get(0)?.pid?.let {
                placements.add(Placement(AdType.REWARD, it))
            }
            val adMgr = AppLovinAdManager(this, placements)
            AdsRegistry.context = this
            AdsRegistry.prefs = getSharedPreferences("ad_shared_pref", MODE_PRIVATE)
            AdsRegistry.adManager = adMgr
            // After the SDK init starts, limitTime is read from the first interstitial entry and
            // falls back to 60 when any part of that chain is null.
            adMgr.initSdk(AdSdkInitListener(adMgr))
            //广告显示间隔
            AdsRegistry.limitTime = AppConfigManager.appConfigBean?.ads_display_config?.intPlacementIds?.get(0)?.limitTime ?: 60

            // 设置设备 id
            AdsRegistry.adManager?.setDeviceId("YOUR_DEVICE_ID")

        } catch (e: Exception) {
            Log.d(tag, "initAds: " + e.message)
        }

    }

    override fun onDestroy() {
        // Runs before super.onDestroy and is a no-op when no manager was registered.
        AdsRegistry.adManager?.destroy()
        super.onDestroy()
    }

    override fun initView() {
        // On first launch GetVipActivity opens on top of home with from_where "FirstLogin", and
        // home stays underneath it.
        if (PreferenceStoreImpl.isFirstLaunch) {
            val intent = Intent(this, GetVipActivity::class.java)
            intent.putExtra("from_where","FirstLogin")
            startActivity(intent)
            AnalyticsLogger.logEvent("FirstLaunch")
        }

        if (PreferenceStoreImpl.isVip) {
            findViewById<LottieAnimationView>(R.id.iv_vip).visibility = View.GONE
        }

        // 初始化 ViewModel
        mViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(application)
        )[LocalVideoViewModel::class.java]

        // 触发加载
        mViewModel.loadLocalVideos()

        // The adapter exists before the observer is attached, so the first emission always has an
        // adapter to notify.
        projectAdapter = VideoThumbnailAdapter(projectPaths)
        findViewById<RecyclerView>(R.id.rv_myproject).adapter = projectAdapter
        projectAdapter?.listener = object : VideoThumbnailAdapter.ThumbnailActionListener {
            override fun onThumbnailSelected(projectPath: String) {
                AnalyticsLogger.logEvent("ProjectClick")
                ShareActivity.start(this@HomeActivity,true,projectPath)
            }

            // Asks for storage permission without checking it first; a grant ends in
            // onPermissionsGranted, which opens SelectVideoActivity.
            override fun onThumbnailCleared() {
                requestStoragePermission(this@HomeActivity)
                AnalyticsLogger.logEvent("MyprojectClick")
            }

        }

        // 订阅数据更新
        mViewModel.localVideoPaths.observe(this, Observer { paths ->
            projectPaths.run {
                // Refilling in place keeps the same list object that was given to the adapter
                // instead of swapping in a new one.
                clear() // 清空旧数据
                addAll(paths.toList()) // 提交副本
            }
            projectAdapter?.notifyDataSetChanged()
        })


        // With no items in the config, rv_inspirations gets no adapter, and initAction's click
        // hookup is then skipped by its null check.
        AppConfigManager.appConfigBean?.homesource_config?.items?.let {
            inspirationAdapter = InspirationAdapter(it)
            findViewById<RecyclerView>(R.id.rv_inspirations).adapter = inspirationAdapter
        }


        AnalyticsLogger.logEvent("HomeInterImpression")
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            // Position 0 serves as "no selection" here, so a nonzero selectedPosition means a
            // row's delete button may be showing.
            if (projectAdapter?.selectedPosition != 0) {
                findViewById<RecyclerView>(R.id.rv_myproject)
                    .findViewHolderForLayoutPosition(projectAdapter?.selectedPosition ?: 0)?.let {
                        if (it is VideoThumbnailAdapter.VideoThumbnailViewHolder) {
                            if (it.itemView.isSelected) { //只有被点击才触发删除操作
                                val location = IntArray(2)
                                val isClickDelete: Boolean
                                it.itemView.findViewById<ConstraintLayout>(R.id.cl_delete)
                                    .getLocationOnScreen(location)
                                //需要判断点击区域是否为删除按钮区域
                                //判断X轴
                                val isEffectiveX = event.rawX >= location[0] && event.rawX - location[0] < it.itemView
                                    .findViewById<ConstraintLayout>(R.id.cl_delete).width
                                //判断Y轴
                                val isEffectiveY = event.rawY >= location[1] && event.rawY - location[1] < it.itemView
                                    .findViewById<ConstraintLayout>(R.id.cl_delete).height
                                // Example: cl_delete at screen (600, 300), sized 80x80. A touch at
                                // raw (650, 340) gives offsets 50 and 40, both under 80, so it
                                // counts as a delete tap and the selection stays. A touch at (700,
                                // 340) gives an X offset of 100, which is outside, so the
                                // selection is cleared.
                                isClickDelete = isEffectiveX && isEffectiveY
                                //当无效时隐藏删除按钮
                                if (!isClickDelete) {
                                    projectAdapter?.selectedPosition = 0
                                    projectAdapter?.notifyDataSetChanged()
                                }
                            } else {
                                // The row at that position is not marked selected, so the stored
                                // selection is reset anyway.
                                projectAdapter?.selectedPosition = 0
                                projectAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
            }

        }
        // The event is always passed on, so a tap on the delete button still reaches it after this
        // check.
        return super.dispatchTouchEvent(event)
    }

    override fun initAction() {
        findViewById<ImageView>(R.id.iv_setting).apply {
            // All three buttons use the same 500 ms lockout against repeated taps.
            this.setOnClickListener(SettingClickListener(this, 500, this@HomeActivity))
        }
        inspirationAdapter?.onItemClick = { position ->
            AppConfigManager.appConfigBean?.homesource_config?.items?.let {
                // position indexes the same items list the adapter was built from. The whole list
                // plus the index go to InspirationActivity so it can start at the tapped item.
                AnalyticsLogger.logEvent("InspirationVideoClick", hashMapOf<String, Any>("InspirationVideoName" to it[position].name))
                val intent = Intent(this@HomeActivity, InspirationActivity::class.java).apply {
                    putExtra("feature_video_list", ArrayList(it))
                    putExtra("feature_video_index", position)
                }
                startActivity(intent)
            }

        }

        findViewById<TextView>(R.id.tv_add_new_project).apply {
            this.setOnClickListener(AddProjectClickListener(this, 500, this@HomeActivity))
        }

        findViewById<LottieAnimationView>(R.id.iv_vip).apply {
            this.setOnClickListener(CrownClickListener(this, 500, this@HomeActivity))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_home
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // When this activity is brought back with a new intent, the project list is reloaded so it
        // reflects videos added elsewhere.
        mViewModel.loadLocalVideos()
    }

    /**
     * Each of these listeners makes the view unclickable, does its action, and posts a task that
     * restores clickability after delayMillis. A second tap within that window is ignored.
     */
    private class SettingClickListener(private val clickedView: View, private val delayMillis: Long, private val activity: HomeActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // 禁用按钮
            clickedView.isClickable = false
            activity.startActivity(Intent(activity, SettingActivity::class.java))

            // 延迟后重新启用按钮
            clickedView.postDelayed({
                clickedView.isClickable = true
            }, delayMillis)
        }
    }

    private class AddProjectClickListener(private val clickedView: View, private val delayMillis: Long, private val activity: HomeActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // 禁用按钮
            clickedView.isClickable = false
            AnalyticsLogger.logEvent("AddNewProjectButtonClick")
            startSelectVideoIfPermitted(activity)

            // 延迟后重新启用按钮
            clickedView.postDelayed({
                clickedView.isClickable = true
            }, delayMillis)
        }
    }

    private class CrownClickListener(private val clickedView: View, private val delayMillis: Long, private val activity: HomeActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // 禁用按钮
            clickedView.isClickable = false
            AnalyticsLogger.logEvent("HomeCrownClick")
            GetVipActivity.launch(activity, "CrownClick")

            // 延迟后重新启用按钮
            clickedView.postDelayed({
                clickedView.isClickable = true
            }, delayMillis)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume, so a change to isVip made while another screen was on top shows
        // on return.
        findViewById<LottieAnimationView>(R.id.iv_vip).visibility = if (!PreferenceStoreImpl.isVip) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this activity and
        // its loaded state survive.
        moveTaskToBack(true)
    }
    // 权限回调
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // requestCode is not checked, so any granted request opens the video picker.
        startActivity(Intent(this@HomeActivity, SelectVideoActivity::class.java))
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        AppUtils.showToast(this, R.string.init_callback_denied_permission_des)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The results are also forwarded to EasyPermissions, which then calls onPermissionsGranted
        // or onPermissionsDenied on this activity. Without that forwarding neither callback runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 此行代码不能省略!!!!
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }


    companion object {
        /**
         * 判断是否有权限，有则跳转页面，无则动态申请权限
         */
        fun startSelectVideoIfPermitted(activity: HomeActivity) {
            // Both branches end in SelectVideoActivity when access is available: here directly,
            // otherwise through the grant callback.
            if (EasyPermissions.hasPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                activity.startActivity(Intent(activity, SelectVideoActivity::class.java))
            } else {
                requestStoragePermission(activity)
            }
        }

        /**
         * 动态申请存储权限
         */
        fun requestStoragePermission(activity: HomeActivity) {
            // The rationale shown reuses the denial message text. Request code 1 is passed, but
            // the callbacks above do not inspect it.
            val requestCodeStorage = 1
            // 动态申请权限
            EasyPermissions.requestPermissions(
                activity, activity.getString(R.string.init_callback_denied_permission_des), requestCodeStorage, Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
    }

}
