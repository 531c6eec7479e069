/*
 * A subscription screen that offers plan rows, plays a looping bundled video and hands purchases
 * to the billing base class. For non-VIP users, onCreate fills skuList from the remote config and
 * binds each plan to its row, and the billing base reads that list through getProducts. Tapping a
 * row sets selectedSku. purchaseItem starts the purchase and logs it, and onPurchaseResult stores
 * the VIP flag and then either switches to the VIP panel or offers a retry. The player is paused
 * in onPause, resumed in onResume, and released on back, on cancel and in onDestroy.
 */
package com.brinelin.vidLight.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.view.WindowManager
import androidx.annotation.RawRes
import app.billing.iap.BillingActivity
import app.billing.iap.ProductBean
import app.billing.iap.PurchaseResult
import app.analytics.AnalyticsLogger
import app.analytics.IapTracker
import app.analytics.iapPurchaseFailed
import app.analytics.iapPurchased
import app.media.DialogUtil
import app.media.PreferenceStoreImpl
import app.media.isFirstLaunch
import app.media.isVip
import app.callbacks.VipTermsOfUseClickListener
import app.callbacks.VipPrivacyPolicyClickListener
import app.callbacks.GetVipClickListener
import app.callbacks.VipContinueClickListener
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.common.config.AppConfigManager
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.Util
import kotlinx.android.synthetic.main.activity_get_vip.*

class GetVipActivity : BillingActivity() {
    // Starts as the yearly plan when config has one. Otherwise it stays null until a row is
    // tapped, and then a retry passes null with type 0.
    var selectedSku: ProductBean? = null
    // Saved in onPause and applied in onResume. It starts true, so the first onResume keeps the
    // clip playing.
    var wasPlaying = true
    // Replaced in onCreate by the "from_where" extra and sent as the entrance label on every
    // analytics event here.
    var entranceName = "unknown"

    companion object {
        @JvmStatic
        fun launch(context: Context, fromWhere: String) {
            val intent = Intent(context, GetVipActivity::class.java)
            intent.putExtra("from_where", fromWhere)
            context.startActivity(intent)
        }


        @JvmStatic
        fun updatePurchaseSelection(activity: GetVipActivity, selectedView: View) {
            activity.purchase_item_month.isSelected = selectedView == activity.purchase_item_month
            activity.purchase_item_year.isSelected = selectedView == activity.purchase_item_year
            activity.purchase_item_lifetime.isSelected =
                selectedView == activity.purchase_item_lifetime
        }
    }

    // Filled only for non-VIP users, in the order month, year, lifetime, and stays empty for VIP
    // users.
    var skuList = arrayListOf<ProductBean>()
    override fun getPurchaseType(): String {
        // Returns the config's public key, or an empty string when the config or its iap_config is
        // absent.
        return AppConfigManager.appConfigBean?.iap_config?.publicKey.orEmpty()
    }

    override fun onPurchaseResult(purchaseResult: PurchaseResult) {
        // The stored flag follows this result, so a failed result writes false even if it was true
        // before.
        PreferenceStoreImpl.isVip = purchaseResult.success
        if (PreferenceStoreImpl.isVip) {
            DialogUtil.showContinueDialog(this)

            // Inside this branch isVip is true, so this hides the purchase group and shows the VIP
            // container, the same switch as the VIP branch of onCreate.
            iv_title.isSelected = PreferenceStoreImpl.isVip
            group_purchase.visibility = if (PreferenceStoreImpl.isVip) View.GONE else View.VISIBLE
            cl_vip_container.visibility = if (PreferenceStoreImpl.isVip) View.VISIBLE else View.GONE
            placeholder.setContentId(R.id.cl_vip_container)

            // Reported only when a plan is selected, and a null selection skips reporting.
            selectedSku?.let { sku ->
                IapTracker.reportPurchase(purchaseResult, sku)
            }
        } else {
            // The retry buys the current selection again, with its type or 0 when nothing is
            // selected.
            DialogUtil.showTryAgainDialog(this) {
                purchaseItem(selectedSku, selectedSku?.type ?: 0)
            }
            val productId = selectedSku?.productId ?: "unknown"
            AnalyticsLogger.iapPurchaseFailed(entranceName, productId)
        }

    }

    override fun getProducts(): ArrayList<ProductBean> {
        return skuList
    }

    override fun purchaseItem(sku: ProductBean?, type: Int) {
        // The event is logged right after the base call starts the purchase, not when it succeeds,
        // so each retry logs it again.
        super.purchaseItem(sku, type)
        val productId = sku?.productId ?: "unknown"
        AnalyticsLogger.iapPurchased(entranceName, productId)
    }

    override fun onBackPressed() {
        // Clearing playWhenReady pauses playback
        player_view.player?.playWhenReady = false
        // Uses the same stop-then-release order as the cancel button before the screen closes.
        player_view.player?.stop()
        player_view.player?.release()
        AnalyticsLogger.logEvent("SubscriptionInterfaceClosedClick", HashMap())

        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The transparent status bar and fullscreen flag are set before the layout is inflated.
        BarUtils.transparentStatusBar(this)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        setContentView(R.layout.activity_get_vip)

        // layoutInDisplayCutoutMode exists only from API 28. SHORT_EDGES lets content extend into
        // the cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }

        // The flag is cleared before logging, so the event fires only while the stored flag is
        // still true.
        if (PreferenceStoreImpl.isFirstLaunch) {
            PreferenceStoreImpl.isFirstLaunch = false
            AnalyticsLogger.logEvent("FirstLaunchSubscriptionInterface", HashMap())
        }
        // With no extra, entranceName keeps "unknown".
        intent.getStringExtra("from_where")?.let {
            entranceName = it
        }
        AnalyticsLogger.logEvent(
            "Subscriptionimpression",
            hashMapOf<String, Any>("EntranceName" to entranceName)
        )
        // Non-VIP users fill skuList in the order month, year, lifetime. Any plan missing from
        // config is skipped.
        if (!PreferenceStoreImpl.isVip) {
            AppConfigManager.appConfigBean?.iap_config?.monthlyItem?.let {
                skuList.add(it)
                purchase_item_month.skuBean = it
                // AbsoluteSizeSpan with dip=false takes pixels, so the sp sizes are converted
                // first.
                val sp24 = SizeUtils.sp2px(24f)
                val sp14 = SizeUtils.sp2px(14f)
                val subTitle =
                    SpannableString(getString(R.string._1month)).apply {
                        // The string needs at least two characters. For a string of length 7,
                        // index 0 gets 24sp, index 1 keeps the default size, and indices 2 to 6
                        // get 14sp.
                        setSpan(AbsoluteSizeSpan(sp24, false), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        setSpan(
                            AbsoluteSizeSpan(sp14, false),
                            2,
                            this.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                purchase_item_month.updateContent(
                    R.drawable.ic_red_bg,
                    subTitle,
                    it.priceText
                )
            }
            AppConfigManager.appConfigBean?.iap_config?.yearlyItem?.let {
                skuList.add(it)
                // Only the yearly block sets the default selection and the selected state of its
                // row.
                selectedSku = it
                purchase_item_year.skuBean = it
                val subTitle =
                    SpannableString(getString(R.string.three_days)).apply {
                        setSpan(
                            AbsoluteSizeSpan(
                                SizeUtils.sp2px(16f),
                                false
                            ), 0, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                // The price line reads "Then <price>/year".
                purchase_item_year.updateContent(
                    R.drawable.ic_bag_bg,
                    subTitle,
                    "Then ${it.priceText}/year",
                    R.color.colorTransparent,
                    10,
                    true
                )
                purchase_item_year.isSelected = true
            }
            AppConfigManager.appConfigBean?.iap_config?.lifetimeItem?.let {
                skuList.add(it)
                purchase_item_lifetime.skuBean = it
                val title = getString(R.string.vip)
                val subText = getString(R.string.life_time)
                val subTitle =
                    SpannableString("${title}\n${subText}").apply {
                        setSpan(
                            AbsoluteSizeSpan(
                                SizeUtils.sp2px(24f),
                                false
                            ), 0, title.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        setSpan(
                            AbsoluteSizeSpan(
                                SizeUtils.sp2px(14f),
                                false
                            ), title.length + 1, title.length + subText.length + 1,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                purchase_item_lifetime.updateContent(
                    R.drawable.ic_red_bg,
                    subTitle,
                    it.priceText
                )
            }

        } else {
            // In the VIP branch no plans are loaded, so skuList stays empty and selectedSku stays
            // null.
            iv_title.isSelected = PreferenceStoreImpl.isVip
            group_purchase.visibility = if (PreferenceStoreImpl.isVip) View.GONE else View.VISIBLE
            cl_vip_container.visibility = if (PreferenceStoreImpl.isVip) View.VISIBLE else View.GONE
            placeholder.setContentId(R.id.cl_vip_container)
        }

        // Player for the bundled intro clip
        val renderersFactory = DefaultRenderersFactory(this)
        val trackSelector = DefaultTrackSelector(this)

        val loadControl = DefaultLoadControl()
        val bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this)
        // Falls back to the main looper when the current thread has none. Player callbacks come on
        // this looper.
        val myLooper = Looper.myLooper() ?: Looper.getMainLooper()
        val analyticsCollector = AnalyticsCollector(Clock.DEFAULT)
        val clock = Clock.DEFAULT
        val player =
            SimpleExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .setAnalyticsCollector(analyticsCollector)
                .setClock(clock)
                .setLooper(myLooper)
                .build()
        // REPEAT_MODE_ONE loops the clip, and playWhenReady starts it as soon as it is prepared.
        player.setRepeatMode(Player.REPEAT_MODE_ONE)
        player.playWhenReady = true

        val dataSourceFactory =
            DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)))
        val rawDataSource = RawResourceDataSource(this)
        val extractorsFactory = DefaultExtractorsFactory()
        val drmSessionManager = DrmSessionManager.DUMMY
        val loadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()
        @RawRes val resId = R.raw.tutorial_pro
        // Builds a rawresource URI from the numeric resource id.
        val uri = Uri.parse("rawresource:///$resId")
        // Opening the data source sets its uri, which the !! in createMediaSource relies on.
        // Without this call that property would be null.
        rawDataSource.open(DataSpec(uri, 0L, 0L, -1L, null, 0))

        val contentSource =
            ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .setDrmSessionManager(drmSessionManager)
                .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                .setContinueLoadingCheckIntervalBytes(1048576)
                .createMediaSource(MediaItem.fromUri(rawDataSource.uri!!))
        player.prepare(contentSource)

        // The lifecycle methods and close paths all reach the player through this view reference.
        player_view.player = player

        btn_continue.setOnClickListener(VipContinueClickListener(btn_continue, 500L, this))

        purchase_item_month.setOnClickListener {
            // Each row holds its own plan, so a plan missing from config shifts nothing. For VIP
            // users the rows hold none.
            selectedSku = purchase_item_month.skuBean
            updatePurchaseSelection(this, purchase_item_month)
        }

        purchase_item_year.setOnClickListener {
            // Each tap replaces selectedSku with the plan bound to that row, which is null for a
            // row that has none.
            selectedSku = purchase_item_year.skuBean
            updatePurchaseSelection(this, purchase_item_year)
        }

        purchase_item_lifetime.setOnClickListener {
            selectedSku = purchase_item_lifetime.skuBean
            updatePurchaseSelection(this, purchase_item_lifetime)
        }

        tv_restore.setOnClickListener(GetVipClickListener(tv_restore, 500L, this))

        tv_policy.setOnClickListener(VipPrivacyPolicyClickListener(tv_policy, 500L, this))

        tv_terms.setOnClickListener(VipTermsOfUseClickListener(tv_terms, 500L, this))

        // Applies the same teardown and logging as onBackPressed before finishing.
        iv_cancel.setOnClickListener {
            player_view.player?.playWhenReady = false
            player_view.player?.stop()
            player_view.player?.release()

            AnalyticsLogger.logEvent("SubscriptionInterfaceClosedClick", HashMap())
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // isPlaying is false while paused or buffering, so those states will not resume playback
        // in onResume.
        wasPlaying = player_view?.player?.isPlaying ?: false
        player_view.player?.playWhenReady = false
    }

    override fun onResume() {
        super.onResume()
        // Restores playback only if the clip was actually playing at the last pause.
        player_view.player?.playWhenReady = wasPlaying
    }

    override fun onDestroy() {
        // Releases the player before calling super.onDestroy.
        player_view.player?.release()
        super.onDestroy()
    }
}
