/*
 * Sends one stored point to a Traccar server as a GET request whose query string carries the
 * device id, position, time, speed, bearing, altitude and accuracy. uploadPoint either returns
 * true or throws, so callers learn of a failure only through the exception.
 */
package dev.eltator.huaweitriplogger

import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class TraccarUploader {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    @Throws(Exception::class)
    fun uploadPoint(serverBaseUrl: String, deviceId: String, point: StoredPoint): Boolean {
        val cleanBase = serverBaseUrl.trim().trimEnd('/')

        val isoTimestamp = Instant.ofEpochMilli(point.timestamp).toString()
        // Converts metres per second to knots, so 10 m/s becomes about 19.44.
        val knots = point.speed * 1.94384f

        val url = cleanBase + "/" +
                "?id=" + enc(deviceId) +
                "&lat=" + point.lat +
                "&lon=" + point.lon +
                "&timestamp=" + enc(isoTimestamp) +
                "&speed=" + knots +
                "&bearing=" + point.bearing +
                "&altitude=" + point.altitude +
                "&accuracy=" + point.accuracy

        val request = Request.Builder().url(url).get().build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Any non-2xx status, such as 500, becomes an exception with text like HTTP 500,
                // and the use block closes the response either way.
                throw Exception("HTTP " + response.code)
            }
        }
        return true
    }

    private fun enc(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }
}
