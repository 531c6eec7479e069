/*
 * Typed client for the configuration endpoint: it builds a Retrofit service once at construction,
 * turns BossParams into a map that is both signed into an access key and sent as the body, and
 * parses the raw response string into T with Gson. The debug call differs only in the extra debug
 * query flag and the Gson method used.
 */
package com.torvinor.bossconfiglib

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable

class BossApi<T> constructor(baseUrl: String, isDebug: Boolean) {

    private val bossApi: BossPlatformApi =
        BossPlatform.createBossApi(BossPlatformApi::class.java, baseUrl, isDebug) as BossPlatformApi
    /**
     * Only stores the value; bossApi was already built from the constructor argument.
     */
    var baseUrl = baseUrl

    private fun paramsToMap(params: BossParams): HashMap<String, String> {
        val map: HashMap<String, String> = HashMap()
        map["client_name"] = params.clientName
        map["client_version"] = params.clientVersion
        map["env"] = params.env
        map["category"] = params.category

        return map
    }

    /**
     * 线上环境配置下发
     */
    fun getConfig(params: BossParams, clazz: Class<T>): Observable<T> {
        val map: Map<String, String> = paramsToMap(params)

        return bossApi.getConfig(BossPlatform.generateAccessKey(map), map)
            .map { t: String ->
                Gson().getAdapter(TypeToken.get(clazz))
                    .fromJson(t)
            }
    }

    /**
     * debug环境配置下发
     */
    fun getDebugConfig(params: BossParams, clazz: Class<T>): Observable<T> {
        val map: Map<String, String> = paramsToMap(params)

        return bossApi.getDebugConfig(1, BossPlatform.generateAccessKey(map), map)
            .map { t: String ->
                Gson().fromJson(t, clazz)
            }
    }
}
