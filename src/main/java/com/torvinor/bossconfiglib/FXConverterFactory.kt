package com.torvinor.bossconfiglib

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Reads the config server's String answers. An answer wrapped as an EncryptedResponse is unwrapped
 * to its payload d, which is handed on as it is: no cipher is known here, so none is applied. Any
 * other answer is handed on unchanged. Other types are left to the next factories.
 */
class FXConverterFactory private constructor(
    private val gson: Gson
) : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        if (type != String::class.java) return null
        return Converter<ResponseBody, String> { body ->
            body.use { unwrap(it.string()) }
        }
    }

    private fun unwrap(text: String): String {
        val wrapped = try {
            gson.fromJson(text, EncryptedResponse::class.java)
        } catch (e: JsonParseException) {
            null
        }
        return wrapped?.d ?: text
    }

    companion object {
        // The debug and release answers are read the same way here.
        fun create(gson: Gson, isDebug: Boolean): FXConverterFactory = FXConverterFactory(gson)
    }
}
