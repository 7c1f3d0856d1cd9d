/*
 * Holds one shared OkHttp client for blocking HTTP calls. send executes a request synchronously
 * and copies status, body text and headers into a Result. That Result's json() parses the body or
 * raises an IOException on bad JSON. jsonBody and formBody build request bodies.
 */
package com.evvoza.app

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

object Net {

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        // Pings open WebSocket and HTTP/2 connections every 30 seconds.
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    val JSON: MediaType = "application/json".toMediaType()
    private val FORM = "application/x-www-form-urlencoded".toMediaType()

    class Result(val code: Int, val body: String, val headers: Headers) {
        val ok get() = code in 200..299

        fun json(): JSONObject = try {
            JSONObject(body)
        } catch (e: JSONException) {
            // The message carries at most the first 200 characters of the body.
            throw IOException("Unexpected reply (HTTP $code): ${body.take(200)}")
        }
    }

    fun send(request: Request): Result =
        http.newCall(request).execute().use { Result(it.code, it.body?.string().orEmpty(), it.headers) }

    fun jsonBody(json: JSONObject): RequestBody = json.toString().toRequestBody(JSON)

    /**
     * Keys and values are URL-encoded as UTF-8 and joined in map order, e.g. {"a b" to "x&y"}
     * gives a+b=x%26y.
     */
    fun formBody(fields: Map<String, String>): RequestBody = fields
        .entries
        .joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
        .toRequestBody(FORM)
}
