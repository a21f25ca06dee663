/*
 * Talks to a Traccar server over HTTP with basic authentication. It checks that the credentials
 * and a device ID work, downloads a device's positions for a time window as route points, and adds
 * up the distance between consecutive positions in kilometres. Each method builds its own request
 * from the trimmed base URL and runs it synchronously on the one shared OkHttp client. Each
 * response is closed by use. getRoutePointsForSync only forwards to getRoutePoints with allowEmpty
 * set, while getDistanceKm repeats the same fetch but reads only latitude and longitude.
 */
package dev.eltator.huaweitriplogger

import android.location.Location
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

class TraccarMileage {

    /**
     * All calls on this instance share this one client. Connecting may take up to 10 s and each
     * read up to 30 s before execute throws.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Checks in two steps. First the server endpoint must answer successfully with the
     * credentials; then, if a device ID is given, that ID must appear in the returned devices.
     * HTTP failures become a result with a message rather than an exception, but blank inputs,
     * network errors and malformed JSON still throw.
     */
    fun testConnection(
        apiUrl: String,
        username: String,
        password: String,
        deviceId: Int?
    ): TraccarConnectionResult {
        // Trailing slashes are stripped so that a base ending in "/" does not produce
        // "//api/server".
        val base = apiUrl.trim().trimEnd('/')
        // Each require throws IllegalArgumentException with its message before any request is
        // sent.
        require(base.isNotBlank()) { "Traccar API URL is required" }
        require(username.isNotBlank()) { "Traccar API username is required" }
        require(password.isNotBlank()) { "Traccar API password is required" }

        val credential = Credentials.basic(username, password)

        val serverRequest = Request.Builder()
            .url("$base/api/server")
            .header("Authorization", credential)
            .get()
            .build()

        // Only the status of this response is checked; its body is never read, and use closes it
        // before the device step.
        client.newCall(serverRequest).execute().use { response ->
            if (!response.isSuccessful) {
                return TraccarConnectionResult(
                    apiAuthenticated = false,
                    deviceFound = false,
                    message = "API authentication failed (HTTP ${response.code})"
                )
            }
        }

        // Without a device ID the check stops after authentication and reports deviceFound as
        // false.
        if (deviceId == null) {
            return TraccarConnectionResult(
                apiAuthenticated = true,
                deviceFound = false,
                message = "API authenticated. Enter the numeric Traccar device ID to verify the device."
            )
        }

        val deviceRequest = Request.Builder()
            .url("$base/api/devices?id=$deviceId")
            .header("Authorization", credential)
            .get()
            .build()

        client.newCall(deviceRequest).execute().use { response ->
            if (!response.isSuccessful) {
                return TraccarConnectionResult(
                    apiAuthenticated = true,
                    deviceFound = false,
                    message = "API authenticated, but device check failed (HTTP ${response.code})"
                )
            }

            // A missing body is treated as an empty array, which leads to the not-found result
            // with an empty ID list.
            val text = response.body?.string() ?: "[]"
            val devices = JSONArray(text)
            var found = false
            val seenIds = mutableListOf<String>()

            for (index in 0 until devices.length()) {
                val device = devices.getJSONObject(index)
                // IDs are collected as text only for the not-found message; optString gives "" for
                // an entry without an id.
                seenIds.add(device.optString("id", ""))

                // optInt falls back to -1, so an entry without a numeric id never matches. For
                // deviceId 7, finding id 7 ends the loop early, so seenIds lists only the IDs up
                // to the match.
                if (device.optInt("id", -1) == deviceId) {
                    found = true
                    break
                }
            }

            return if (found) {
                TraccarConnectionResult(
                    apiAuthenticated = true,
                    deviceFound = true,
                    message = "API authenticated and device found."
                )
            } else {
                TraccarConnectionResult(
                    apiAuthenticated = true,
                    deviceFound = false,
                    message = "Device $deviceId not found. API returned IDs: ${seenIds.joinToString(",")}"
                )
            }
        }
    }

    /**
     * Fetches Traccar route positions for a time window, sorted by timestamp.
     *
     * With allowEmpty=true an empty list is returned when Traccar has no
     * positions; otherwise that case fails with an error.
     */
    fun getRoutePoints(
        apiUrl: String,
        username: String,
        password: String,
        deviceId: Int?,
        fromTimestamp: Long,
        toTimestamp: Long,
        allowEmpty: Boolean = false
    ): List<TraccarRoutePoint> {
        // Unlike testConnection, this method does not check for a blank URL or blank credentials;
        // they are used as given.
        val base = apiUrl.trim().trimEnd('/')

        // Instant.toString gives ISO-8601 text in UTC with a trailing Z, which is the form sent as
        // from and to.
        val from = Instant.ofEpochMilli(fromTimestamp)
            .toString()

        val to = Instant.ofEpochMilli(toTimestamp)
            .toString()

        val url =
            "$base/api/positions?" +
                    "deviceId=$deviceId&from=$from&to=$to"

        val request = Request.Builder()
            .url(url)
            .header(
                "Authorization",
                Credentials.basic(username, password)
            )
            .get()
            .build()

        client.newCall(request)
            .execute()
            .use { response ->

                if (!response.isSuccessful) {
                    // Any non-2xx status fails the whole call, even when allowEmpty is true.
                    throw Exception(
                        "Traccar HTTP ${response.code}"
                    )
                }

                val body = response.body?.string()
                    ?: throw Exception(
                        "Empty response from Traccar"
                    )

                val array = JSONArray(body)

                // An empty array means there were no positions in the window. Only this case is
                // affected by allowEmpty; every other failure below still throws.
                if (array.length() == 0) {
                    if (allowEmpty) {
                        return emptyList()
                    }

                    throw Exception(
                        "Traccar returned 0 positions for " +
                                "from=$from&to=$to"
                    )
                }

                val points = ArrayList<TraccarRoutePoint>(
                    array.length()
                )

                for (i in 0 until array.length()) {

                    val position = array.getJSONObject(i)

                    // getDouble throws when latitude or longitude is missing or not numeric, so
                    // such a position fails the whole call instead of being skipped.
                    val lat = position.getDouble("latitude")

                    val lon = position.getDouble("longitude")

                    // Returns the named field only when it is present, finite and not negative. A
                    // missing field (the NaN default) or a negative value becomes null.
                    fun finiteOrNull(name: String): Double? {
                        val value = position.optDouble(name, Double.NaN)
                        return value.takeIf {
                            it.isFinite() && it >= 0.0
                        }
                    }

                    // Traccar speed values are in knots; convert them to
                    // metres per second.
                    val speedMps = finiteOrNull("speed")
                        ?.times(0.514444)

                    // Invalid or missing course values become null; they
                    // never drop a point which has usable latitude/longitude.
                    val bearing = finiteOrNull("course")

                    // Altitude can be negative, so only finiteness is checked here, not the
                    // non-negative rule of finiteOrNull.
                    val altitude = position
                        .optDouble("altitude", Double.NaN)
                        .takeIf { it.isFinite() }

                    val accuracy = finiteOrNull("accuracy")

                    // First of the time fields that is present and parses.
                    val timestamp = sequenceOf(
                        "fixTime",
                        "deviceTime",
                        "serverTime"
                    ).mapNotNull { name ->
                        position.optString(name)
                            .takeIf { it.isNotBlank() }
                    }.mapNotNull { timestampText ->
                        try {
                            // Text with an offset such as +02:00 parses here. If parsing fails,
                            // Instant.parse is tried, and text neither accepts yields null so that
                            // the next field is used.
                            OffsetDateTime.parse(timestampText)
                                .toInstant()
                                .toEpochMilli()
                        } catch (e: Exception) {
                            try {
                                Instant.parse(timestampText)
                                    .toEpochMilli()
                            } catch (e: Exception) {
                                // The sequence is lazy, so later fields are parsed only when
                                // earlier ones are blank or fail. If none parses, continue skips
                                // this position.
                                null
                            }
                        }
                    }.firstOrNull()
                        ?: continue

                    points.add(
                        TraccarRoutePoint(
                            lat = lat,
                            lon = lon,
                            timestamp = timestamp,
                            speedMps = speedMps,
                            bearing = bearing,
                            altitude = altitude,
                            accuracy = accuracy
                        )
                    )
                }

                // Reached only when the array had entries but every one was skipped for lack of a
                // parseable time.
                if (points.isEmpty()) {
                    throw Exception(
                        "Traccar returned ${array.length()} positions, " +
                                "but none had a usable timestamp."
                    )
                }

                // The output does not depend on the server's order. sortedBy is stable, so points
                // with equal timestamps keep their array order.
                return points.sortedBy {
                    it.timestamp
                }
            }
    }

    /**
     * Like getRoutePoints, but returns an empty list when Traccar has no
     * positions instead of failing.
     */
    fun getRoutePointsForSync(
        apiUrl: String,
        username: String,
        password: String,
        deviceId: Int,
        fromTimestamp: Long,
        toTimestamp: Long
    ): List<TraccarRoutePoint> {
        // deviceId is non-null here, so the query always names a concrete device.
        return getRoutePoints(
            apiUrl = apiUrl,
            username = username,
            password = password,
            deviceId = deviceId,
            fromTimestamp = fromTimestamp,
            toTimestamp = toTimestamp,
            allowEmpty = true
        )
    }

    /**
     * Adds up straight-line distances between consecutive positions in array order, without
     * sorting and without reading timestamps. An empty array or a single position gives 0.0, and a
     * missing latitude or longitude throws.
     */
    fun getDistanceKm(
        apiUrl: String,
        username: String,
        password: String,
        deviceId: Int?,
        fromTimestamp: Long,
        toTimestamp: Long
    ): Double {
        val base = apiUrl.trim().trimEnd('/')

        val from = Instant.ofEpochMilli(fromTimestamp)
            .toString()

        val to = Instant.ofEpochMilli(toTimestamp)
            .toString()

        val url =
            "$base/api/positions?" +
                    "deviceId=$deviceId&from=$from&to=$to"

        val request = Request.Builder()
            .url(url)
            .header(
                "Authorization",
                Credentials.basic(username, password)
            )
            .get()
            .build()

        client.newCall(request)
            .execute()
            .use { response ->

                if (!response.isSuccessful) {
                    throw Exception(
                        "Traccar HTTP ${response.code}"
                    )
                }

                val body = response.body?.string()
                    ?: throw Exception(
                        "Empty response from Traccar"
                    )

                val array = JSONArray(body)

                var totalMeters = 0.0

                // Both stay null until the first position, so the first point only seeds the
                // previous coordinates.
                var previousLat: Double? = null
                var previousLon: Double? = null

                for (i in 0 until array.length()) {

                    val position = array.getJSONObject(i)

                    val lat =
                        position.getDouble("latitude")

                    val lon =
                        position.getDouble("longitude")

                    if (
                        previousLat != null &&
                        previousLon != null
                    ) {
                        val result = FloatArray(1)

                        // Writes the distance in metres, as a float, into result[0].
                        Location.distanceBetween(
                            previousLat,
                            previousLon,
                            lat,
                            lon,
                            result
                        )

                        // Only segments between 1 m and 5 km are counted.
                        if (
                            result[0] in 1f..5000f
                        ) {
                            // For segments of 0.5 m, 120 m and 6000 m, only the 120 m is added,
                            // giving 0.12 km.
                            totalMeters += result[0]
                        }
                    }

                    // The previous point is updated even when a segment is not counted. After a 6
                    // km jump, the next segment is measured from the far point.
                    previousLat = lat
                    previousLon = lon
                }

                // Converts the metre total to kilometres, for example 2500.0 m to 2.5.
                return totalMeters / 1000.0
            }
    }
}
