package com.brinelin.vidLight.screens

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import app.ads.AdsRegistry
import app.media.AppConfig
import app.media.PreferenceStoreImpl
import app.media.isAppScore
import app.media.isFirstLaunch
import app.media.isVip
import com.android.billingclient.api.StandInSales
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** What the screen tests share: a clean start, a project video, and waiting on the app's own threads. */
object Screens {
    /** The system's permission dialog, which a permission request starts. */
    const val PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS"

    val app get() = RuntimeEnvironment.getApplication()

    /** Not VIP, past the first launch, already asked for a rating, no ad manager, an unpaid store. */
    fun reset() {
        PreferenceStoreImpl.isVip = false
        PreferenceStoreImpl.isFirstLaunch = false
        PreferenceStoreImpl.isAppScore = true
        AdsRegistry.adManager = null
        StandInSales.reset()
    }

    /** A real 3 s mp4 (the app's own tutorial clip) placed in the projects folder. */
    fun projectVideo(name: String): File =
        File(AppConfig.getDirPath("my_project"), name).apply { File("src/main/res/raw/tutorial_pro.mp4").copyTo(this) }

    /** Runs the main looper (and the fake clock) in small steps until cond holds; 20 s of real time at most. */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    fun nextStarted(): Intent {
        until { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /** Answers the system's permission dialog, which asks for [permission] alone, with a grant. */
    fun grant(activity: Activity, permission: String) {
        assertEquals(PERMISSION_REQUEST, nextStarted().action)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(permission)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    fun latestToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.toString()
}
