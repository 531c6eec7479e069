package app.ads

import android.content.Context
import android.content.SharedPreferences
import app.ads.applovin.AdManager

/**
 * Holds the live ad manager that HomeActivity sets up, for every screen that shows or pauses ads.
 */
object AdsRegistry {
    private const val KEY_LAST_SHOW_TIME = "last_show_time"

    var context: Context? = null
    var prefs: SharedPreferences? = null
    var adManager: AdManager? = null
    /**
     * Seconds that must pass between two ads shown without force.
     */
    var limitTime: Int = 60

    /**
     * Shows an ad of the type. Without force, an ad shown less than limitTime seconds ago makes
     * this one fail at once, so a waiting caller goes on.
     */
    fun show(adType: AdType, callback: AdShowCallback?, force: Boolean) {
        val manager = adManager
        if (manager == null) {
            callback?.onAdFailed("ads not initialised")
            return
        }
        val now = System.currentTimeMillis()
        val lastShowTime = prefs?.getLong(KEY_LAST_SHOW_TIME, 0L) ?: 0L
        if (!force && now - lastShowTime < limitTime * 1000L) {
            callback?.onAdFailed("shown less than $limitTime s ago")
            return
        }
        prefs?.edit()?.putLong(KEY_LAST_SHOW_TIME, now)?.apply()
        manager.showAd(adType, callback)
    }
}
