package app.analytics

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

object AnalyticsLogger {
    var firebaseAnalytics: FirebaseAnalytics? = null
    var facebookLogger: AppEventsLogger? = null

    /**
     * Only String and Long values are sent. Empty strings and values of any other type are
     * dropped. A logger that is not set (its SDK did not start) is skipped.
     */
    fun logEvent(eventName: String, map: Map<String, Any> = emptyMap()) {
        try {
            val bundle = Bundle()
            val entries = map.entries
            for ((key, value) in entries) {
                if (value is String) {
                    if (!TextUtils.isEmpty(value)) bundle.putString(key, value)
                } else if (value is Long) {
                    bundle.putLong(key, value)
                }
            }
            // Version and Locale are written after the map entries, so they replace any keys with
            // the same names.
            bundle.putString("Version", AppUtils.getAppVersionName())
            val locale = Locale.getDefault()
            val country = locale.country
            bundle.putString("Locale", country ?: "US")
            firebaseAnalytics?.logEvent(eventName,bundle)
            facebookLogger?.logEvent(eventName, bundle)
        } catch (e: Exception) {
            // Any failure is logged and swallowed, so callers never see an exception.
            Log.e("floggerFailed", e.localizedMessage ?: "")
        }

    }

}
