/*
 * Retrofit declarations for the two config calls; both POST the parameter map to the relative path
 * conf with the access key as a query parameter and return the raw body as a String.
 */
package com.torvinor.bossconfiglib

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface BossPlatformApi {
    /**
     * 线上环境配置下发
     */
    @POST("conf")
    fun getConfig(
        @Query("accesskey") accesskey: String,
        @Body params: Map<String, String>
    ): Observable<String>

    /**
     * debug环境配置下发
     */
    @POST("conf")
    fun getDebugConfig(
        @Query("debug") debug: Int = 1,
        @Query("accesskey") accesskey: String,
        @Body params: Map<String, String>
    ): Observable<String>

}
