/*
 * Posts a diagnostic report as JSON to a diagnostics endpoint, and later asks that endpoint for a
 * submitted report's status by id. Each call runs a blocking OkHttp request on a newly started
 * thread, so both callbacks fire on that background thread, not on the caller's. The shared client
 * allows 10 seconds to connect and 15 seconds each to write and read. Any exception, including a
 * JSON parse error, is passed to onFailure as its message, or as its class name when there is no
 * message.
 */
package dev.eltator.huaweitriplogger

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object DiagnosticReportSender {
    interface Callback {
        fun onSuccess(reportId: String)
        fun onFailure(message: String)
    }

    interface StatusCallback {
        fun onSuccess(status: String, updated: String?, note: String?)
        fun onFailure(message: String)
    }

    // The system property points the sender at another diagnostics service, such as a local one.
    private val ENDPOINT = System.getProperty("triplogger.diagnostics.url")
        ?: "https://diagnostics.example/v1/diagnostics/report"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The request body is {"report": "..."}. Success needs HTTP 2xx plus JSON with status "ok" and
     * a non-blank reportId. For example, {"status":"ok","reportId":"r1"} calls onSuccess("r1"),
     * while {"status":"ok"} gives "Invalid server response".
     */
    fun send(report: String, callback: Callback) {
        Thread {
            try {
                val body = JSONObject()
                    .put("report", report)
                    .toString()
                    .toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url(ENDPOINT)
                    .post(body)
                    .header("User-Agent", "TripLogger-Diagnostics")
                    .build()
                client.newCall(request).execute().use { response ->
                    val responseText = response.body?.string().orEmpty()
                    // The body is parsed only for 2xx responses; on an error status it is read but
                    // ignored. A 2xx body that is not valid JSON throws, and the catch below
                    // reports it.
                    val parsed = if (response.isSuccessful) JSONObject(responseText) else null
                    val status = parsed?.optString("status").orEmpty()
                    val reportId = parsed?.optString("reportId").orEmpty()
                    when {
                        !response.isSuccessful ->
                            callback.onFailure("Server returned HTTP ${response.code}")
                        status != "ok" || reportId.isBlank() ->
                            callback.onFailure("Invalid server response")
                        else -> callback.onSuccess(reportId)
                    }
                }
            } catch (e: Exception) {
                callback.onFailure(e.message ?: e.javaClass.simpleName)
            }
        }.start()
    }

    /**
     * The id is appended as-is to the endpoint path of a GET request, so the status URL is the
     * report URL plus "/" plus the id.
     */
    fun checkStatus(reportId: String, callback: StatusCallback) {
        Thread {
            try {
                val request = Request.Builder()
                    .url("$ENDPOINT/$reportId")
                    .get()
                    .build()
                client.newCall(request).execute().use { response ->
                    val responseText = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        callback.onFailure("Server returned HTTP ${response.code}")
                        // return@use leaves only the lambda, so the response is still closed by
                        // use.
                        return@use
                    }
                    val parsed = JSONObject(responseText)
                    val status = parsed.optString("status").orEmpty()
                    if (status.isBlank()) {
                        callback.onFailure("Invalid server response")
                        return@use
                    }
                    // optString gives "" for a missing key, and ifBlank turns blank values into
                    // null for the callback.
                    callback.onSuccess(
                        status = status,
                        updated = parsed.optString("updated").ifBlank { null },
                        note = parsed.optString("note").ifBlank { null }
                    )
                }
            } catch (e: Exception) {
                callback.onFailure(e.message ?: e.javaClass.simpleName)
            }
        }.start()
    }
}
