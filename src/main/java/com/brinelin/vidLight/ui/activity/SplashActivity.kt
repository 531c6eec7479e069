package com.brinelin.vidLight.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import app.billing.iap.BillingManager
import app.billing.iap.ProductType
import app.callbacks.SkuQueryFunction
import app.callbacks.SplashCheckConsumer
import app.callbacks.SplashErrorConsumer
import app.callbacks.SplashFinishAction
import app.callbacks.SplashPlayerListener
import app.callbacks.YearlySkuFilter
import com.blankj.utilcode.util.AppUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.common.config.AppConfigBean
import com.brinelin.vidLight.common.config.AppConfigManager
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.torvinor.bossconfiglib.BossApi
import com.torvinor.bossconfiglib.BossParams
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Start screen: fetches the remote config, re-checks the purchases and loads the store prices while
 * the intro video plays, and moves on to HomeActivity once all three are done.
 */
class SplashActivity : AppCompatActivity() {
    var iapClient: BillingManager? = null
    // In-app product ids of the configured plans.
    val skuList = arrayListOf<String>()
    // Subscription product ids of the configured plans.
    val productIds = arrayListOf<String>()
    // Set when the billing chain has ended, whether it succeeded or failed.
    var billingDone = false
    // Set when the intro video has played once.
    var introPlayed = false
    // Set when the remote config has answered or failed.
    var remoteConfigDone = false

    private var player: SimpleExoPlayer? = null
    private var disposable: Disposable? = null
    private var configDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The server's config is stored for this and later starts, before Home reads it; on an error
        // the stored or bundled config stays.
        configDisposable = BossApi<AppConfigBean>(getString(R.string.config_base_url), false)
            .getConfig(BossParams(getString(R.string.app_name), AppUtils.getAppVersionName(), "release", "config"), AppConfigBean::class.java)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { remoteConfigDone = true; navigateHomeIfReady() }
            .subscribe({ AppConfigManager.appConfigBean = it }, { Log.w("SplashActivity", "remote config: ${it.message}") })

        val iapConfig = AppConfigManager.appConfigBean?.iap_config
        // A plan without a type is bought as a subscription (type 0), as BillingActivity does.
        listOfNotNull(iapConfig?.monthlyItem, iapConfig?.yearlyItem, iapConfig?.lifetimeItem).forEach {
            val productId = it.productId ?: return@forEach
            if ((it.type ?: 0) == ProductType.SUB.value) productIds.add(productId) else skuList.add(productId)
        }
        iapClient = BillingManager(this, iapConfig?.publicKey.orEmpty())
        // Purchases decide VIP, then the store details of every plan are loaded. Error and completion
        // both end the wait for billing.
        disposable = iapClient?.queryPurchases()
            ?.doOnNext(SplashCheckConsumer(this))
            ?.flatMap(SkuQueryFunction(this))
            ?.subscribe(YearlySkuFilter, SplashErrorConsumer(this), SplashFinishAction(this))

        // The intro loops; SplashPlayerListener marks it played on its first wrap.
        val player = SimpleExoPlayer.Builder(this).build()
        this.player = player
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.addListener(SplashPlayerListener(this))
        findViewById<PlayerView>(R.id.player_view).apply {
            useController = false
            this.player = player
        }
        player.setMediaItem(MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(R.raw.splash)))
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * Opens Home once the billing chain, the intro and the remote config are done; the last of them
     * calls it.
     */
    fun navigateHomeIfReady() {
        if (billingDone && introPlayed && remoteConfigDone && !isFinishing) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        disposable?.dispose()
        configDisposable?.dispose()
        player?.release()
        super.onDestroy()
    }
}
