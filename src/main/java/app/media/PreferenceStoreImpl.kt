/*
 * Stores settings in a private SharedPreferences file named after the app package, behind the
 * SettingsStore interface. One editor is created when the object initialises, and every put method
 * shares it, writing one key and then calling apply, so each change is committed asynchronously on
 * its own. Long and boolean reads fall back to the caller's default when prefs is null or the read
 * throws, for example when the key holds a value of another type.
 */
package app.media

import android.content.Context
import android.content.SharedPreferences

object PreferenceStoreImpl : SettingsStore {
    @JvmField
    var prefs: SharedPreferences? = AppUtils.getContext(this).getSharedPreferences(
            AppUtils.getContext(this).getPackageName(), Context.MODE_PRIVATE
    )
    /**
     * This editor is created once from prefs and is null when prefs is null, which turns every put
     * into a no-op.
     */
    @JvmField
    var editor = prefs?.edit()

    override fun putStringSet(key: String, value: Set<String>) {
        editor?.putStringSet(key, value);
        editor?.apply();
    }

    override fun putBoolean(key: String, value: Boolean) {
        getEditor()?.putBoolean(key, value);
        getEditor()?.apply();
    }

    override fun getStringSet(key: String, defValue: Set<String>): Set<String> {
        var ret: Set<String>? = defValue;
        // A read that throws is only logged, and the default stays in ret.
        try {
            ret = prefs?.getStringSet(key, defValue);
        } catch (e: Throwable) {
            e.printStackTrace();
        }
        return ret!!;
    }

    override fun putLong(key: String, value: Long) {
        getEditor()?.putLong(key, value);
        getEditor()?.apply();
    }

    fun getEditor(): SharedPreferences.Editor? {
        return editor;
    }

    fun getPrefs(): SharedPreferences? {
        return prefs;
    }

    fun putString(key: String, value: String) {
        editor?.putString(key, value);
        editor?.apply();
    }

    override fun getLong(key: String, defValue: Long): Long {
        var ret = defValue;
        try {
            val preferences = getPrefs();
            if (preferences != null) {
                ret = preferences.getLong(key, defValue);
            }
        } catch (e: Throwable) {
            e.printStackTrace();
        }
        return ret;
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        var ret = defValue;
        try {
            val preferences = getPrefs();
            if (preferences != null) {
                ret = preferences.getBoolean(key, defValue);
            }
        } catch (e: Throwable) {
            e.printStackTrace();
        }
        return ret;
    }

    override fun getString(key: String, defValue: String): String {
        return prefs?.getString(key, defValue)!!;
    }
}
