/*
 * Builds the Retrofit service that BossApi uses and computes the access key sent with each
 * request. The service logs full request and response bodies, uses 20 second timeouts, retries on
 * connection failure, and comes back as Any for the caller to cast.
 */
package com.torvinor.bossconfiglib

import com.blankj.utilcode.util.EncryptUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

interface BossPlatform {
    companion object {
        fun createBossApi(clazz: Class<*>, baseUrl: String, isDebug: Boolean): Any {
            //拦截器
            val bodyInterceptor = HttpLoggingInterceptor()
            bodyInterceptor.level = HttpLoggingInterceptor.Level.BODY

            //返回类型处理器
            val gson = GsonBuilder().create()
            val converterFactory =
                FXConverterFactory.create(gson, isDebug)

            //使用retrofit配置
            val retrofit = Retrofit.Builder()
                .run {
                    addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    // Retrofit asks converter factories in the order added, so FXConverterFactory
                    // gets first pick, then scalars for String, then plain Gson.
                    addConverterFactory(converterFactory)
                    addConverterFactory(ScalarsConverterFactory.create())
                    addConverterFactory(
                        GsonConverterFactory.create()
                    )
                    baseUrl(baseUrl)
                    client(
                        OkHttpClient.Builder().apply {
                            connectTimeout(20, TimeUnit.SECONDS)
                            readTimeout(20, TimeUnit.SECONDS)
                            writeTimeout(20, TimeUnit.SECONDS)
                            addInterceptor(bodyInterceptor)
                            retryOnConnectionFailure(true)
                        }.build()
                    )
                    build()
                }

            //使用api实例
            return retrofit.create(clazz)
        }


        /**
         * 获取accesskey
         */
        fun generateAccessKey(params: Map<String, String>): String {
            //将参数拼接成json字符串
            val paramsJson: String = Gson().toJson(params)

            //生成加密字符串
            val appKey = "YOUR_RAW_KEY"
            // The JSON is followed by the lowercase hex MD5 of the app key, and that whole string
            // is hashed again.
            val accessKey: String =
                (paramsJson + EncryptUtils.encryptMD5ToString(appKey.toByteArray())
                    .lowercase(Locale.getDefault()))

            //使用UTF-8编码后做md5处理
            return EncryptUtils.encryptMD5ToString(
                accessKey.toByteArray(charset("UTF-8"))
            ).lowercase(Locale.getDefault())
        }
    }
}
