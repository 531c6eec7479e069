package com.brinelin.vidLight.common

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import app.analytics.AnalyticsLogger
import app.core.FirstLaunchTask
import app.media.PreferenceStoreImpl
import app.media.launchTime
import com.blankj.utilcode.util.Utils
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

class FxApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
        deviceLevel = readDeviceLevel()
        Utils.init(this)
        AnalyticsLogger.firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        FacebookSdk.sdkInitialize(this)
        AnalyticsLogger.facebookLogger = AppEventsLogger.newLogger(this)
        // The launch time is stored once, on the first start; later starts keep it.
        if (PreferenceStoreImpl.launchTime == 0L) {
            FirstLaunchTask()
        }
    }

    /**
     * 2 for at least about 6 GB of memory and 8 cores, 1 for about 4 GB and 4 cores, else 0.
     */
    private fun readDeviceLevel(): Int {
        val memoryInfo = ActivityManager.MemoryInfo()
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        val totalMb = memoryInfo.totalMem / (1024L * 1024L)
        val cores = Runtime.getRuntime().availableProcessors()
        return when {
            totalMb >= 5500 && cores >= 8 -> 2
            totalMb >= 3500 && cores >= 4 -> 1
            else -> 0
        }
    }

    companion object {
        /**
         * The running Application, set first thing in onCreate.
         */
        @get:JvmName("appContextInstance")
        lateinit var appContext: Application
            private set

        /**
         * 0 (low) to 2 (high); caps the number of sticker rows in the editor.
         */
        var deviceLevel: Int = 0
            private set

        fun getAppContext(): Context = appContext
    }
}
