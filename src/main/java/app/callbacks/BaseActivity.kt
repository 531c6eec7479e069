/*
 * Base activity that builds each screen in a fixed order: it sets a light status bar, sets the
 * layout from getLayoutId, then runs initData, initView and initAction, and logs how many
 * milliseconds each step and the whole onCreate took. A subclass that finishes itself in initData
 * skips the later two steps. buildCompletable gives callers a Completable that they can wait on
 * before they continue.
 */
package app.callbacks

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import app.media.PreferenceStoreImpl
import app.media.isVip
import com.blankj.utilcode.util.BarUtils
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Set to the concrete subclass's simple name in onCreate, so the timing logs name the real
     * screen and not the default.
     */
    var tag = "BaseActivity"

    // Completes at once for VIP users, otherwise once the interstitial ad flow has finished.
    fun buildCompletable(): Completable = if (PreferenceStoreImpl.isVip) Completable.complete() else {
        Completable.create(InterstitialSubscriber).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        tag = this::class.java.simpleName
        val startTime = System.currentTimeMillis()
        super.onCreate(savedInstanceState)
        BarUtils.setStatusBarLightMode(this, true)
        // The layout is set before any init step, so subclasses can look up views in initData,
        // initView and initAction alike.
        setContentView(getLayoutId())
        var beginTime = System.currentTimeMillis()
        initData()
        Log.d(tag, "initData = ${System.currentTimeMillis() - beginTime}ms")
        // An activity that finished itself in initData has nothing to show or bind.
        if (isFinishing) return

        beginTime = System.currentTimeMillis()
        initView()
        Log.d(tag, "initView = ${System.currentTimeMillis() - beginTime}ms")

        beginTime = System.currentTimeMillis()
        initAction()
        Log.d(tag, "initAction = ${System.currentTimeMillis() - beginTime}ms")

        Log.d(tag, "totalTime = ${System.currentTimeMillis() - startTime}ms")
    }

    abstract fun getLayoutId() : Int
    open fun initData(){}
    abstract fun initView()
    open fun initAction(){}
}
