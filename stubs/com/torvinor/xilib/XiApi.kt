// Stand-in for xilib (com.torvinor.xilib, the in-house reporting library, not served): posts the reports
// it is handed as JSON to the base URL it is handed, with OkHttp. Sending is fire-and-forget: a failed
// post is dropped.
package com.torvinor.xilib

import android.app.Application
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class XiApi(
    private val application: Application,
    private val advertisingId: String,
    private val appsFlyerId: String?,
    private val launchTime: Long,
    baseUrl: String
) {
    private val baseUrl = baseUrl.toHttpUrl()
    private val client = OkHttpClient()
    private val gson = Gson()

    fun postIap(type: String, price: Float, productId: String, receipt: String, currency: String) {
        post("iap", mapOf(
            "type" to type,
            "price" to price,
            "product_id" to productId,
            "receipt" to receipt,
            "currency" to currency
        ))
    }

    fun postFirstLaunch() {
        post("first_launch", emptyMap())
    }

    private fun post(path: String, fields: Map<String, Any>) {
        val body = HashMap<String, Any?>()
        body["package_name"] = application.packageName
        body["gaid"] = advertisingId
        body["appsflyer_id"] = appsFlyerId
        body["launch_time"] = launchTime
        body.putAll(fields)
        val request = Request.Builder()
            .url(baseUrl.newBuilder().addPathSegment(path).build())
            .post(gson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }
}
