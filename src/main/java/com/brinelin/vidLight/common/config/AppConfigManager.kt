/*
 * Keeps one cached AppConfigBean backed by a JSON string in private SharedPreferences, using the
 * bundled config.json asset when nothing is stored. Reading appConfigBean builds it on first
 * access. Assigning a non-null bean saves it as JSON, while assigning null rebuilds from storage
 * or the asset.
 */
package com.brinelin.vidLight.common.config

import android.content.Context
import com.brinelin.vidLight.common.FxApplication
import com.google.gson.Gson
import java.io.ByteArrayOutputStream

object AppConfigManager {

    const val configKey = "config"
    private val configSp by lazy { FxApplication.getAppContext().getSharedPreferences(configKey, Context.MODE_PRIVATE) }
    var appConfigBean: AppConfigBean? = null
        get() {
            if (field == null) {
                field = buildConfig()
            }
            return field
        }
        set(value) {
            value?.let { configSp.edit().putString(configKey, Gson().toJson(value)).apply() }
            field = value ?: buildConfig()
        }

    // Stored config wins; otherwise the bundled config.json asset is used
    fun buildConfig(): AppConfigBean {
        var json = configSp.getString(configKey, null)
        if (json == null) {
            FxApplication.getAppContext().assets.open("config.json").use { ins ->
                val bos = ByteArrayOutputStream()
                val b = ByteArray(4096)
                var len: Int
                // Copies the asset in 4096-byte chunks until read returns -1 at end of stream.
                while (ins.read(b).also { len = it } != -1) {
                    bos.write(b, 0, len)
                }
                json = bos.toString("UTF-8")
            }
        }
        return Gson().fromJson(json, AppConfigBean::class.java)
    }

    fun clearConfig() {
        // Storing null removes the key, so a later buildConfig reads the asset again; the cached
        // appConfigBean is not reset here.
        configSp?.edit()?.putString(configKey, null)?.apply()
    }
}
