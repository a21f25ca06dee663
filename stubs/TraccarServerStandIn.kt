/*
 * Uploads and the REST API share one server here, whereas Traccar takes OsmAnd uploads on their
 * own port.
 */
package dev.eltator.huaweitriplogger

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for a Traccar server: the OsmAnd-style upload (GET /?id=..&lat=..) stores positions
 * per device, and the REST API (/api/server, /api/devices, /api/positions, with HTTP basic
 * auth) reads them back. Devices get numeric ids in the order they first report.
 */
class TraccarServerStandIn(private val username: String, private val password: String) : HttpStandIn() {
    private class Position(
        val deviceId: Int, val lat: Double, val lon: Double, val fixTime: Instant,
        val speedKnots: Double, val course: Double, val altitude: Double, val accuracy: Double
    )

    private val devices = linkedMapOf<String, Int>()
    private val positions = mutableListOf<Position>()

    /** The numeric id of the device that reports under [uniqueId], or null before its first report. */
    @Synchronized
    fun deviceId(uniqueId: String): Int? = devices[uniqueId]

    @Synchronized
    override fun handle(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val query = query(exchange)
        if (path == "/" || path.isEmpty()) return upload(query)
        val expected = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
        if (exchange.requestHeaders.getFirst("Authorization") != expected) return json(401, "{}")
        return when (path) {
            "/api/server" -> json(200, JSONObject().put("id", 1).put("registration", false).toString())
            "/api/devices" -> json(200, JSONArray(
                devices.filter { query["id"] == null || it.value.toString() == query["id"] }
                    .map { JSONObject().put("id", it.value).put("uniqueId", it.key).put("name", it.key) }
            ).toString())
            "/api/positions" -> {
                val deviceId = query["deviceId"]?.toIntOrNull() ?: return json(400, "{}")
                val from = Instant.parse(query["from"] ?: return json(400, "{}"))
                val to = Instant.parse(query["to"] ?: return json(400, "{}"))
                json(200, JSONArray(
                    positions.filter { it.deviceId == deviceId && !it.fixTime.isBefore(from) && !it.fixTime.isAfter(to) }
                        .map {
                            JSONObject().put("deviceId", it.deviceId).put("latitude", it.lat).put("longitude", it.lon)
                                .put("speed", it.speedKnots).put("course", it.course).put("altitude", it.altitude)
                                .put("accuracy", it.accuracy).put("fixTime", it.fixTime.toString())
                        }
                ).toString())
            }
            else -> json(404, "{}")
        }
    }

    private fun upload(query: Map<String, String>): Reply {
        val uniqueId = query["id"] ?: return json(400, "{}")
        val lat = query["lat"]?.toDoubleOrNull() ?: return json(400, "{}")
        val lon = query["lon"]?.toDoubleOrNull() ?: return json(400, "{}")
        // Unknown ids register on first report, while a stock Traccar server drops positions from
        // devices not created beforehand.
        val deviceId = devices.getOrPut(uniqueId) { devices.size + 1 }
        // The timestamp must be ISO-8601 here, while Traccar's OsmAnd decoder also takes epoch
        // seconds.
        positions += Position(
            deviceId, lat, lon, Instant.parse(query["timestamp"] ?: return json(400, "{}")),
            query["speed"]?.toDoubleOrNull() ?: 0.0, query["bearing"]?.toDoubleOrNull() ?: 0.0,
            query["altitude"]?.toDoubleOrNull() ?: 0.0, query["accuracy"]?.toDoubleOrNull() ?: 0.0
        )
        return Reply(200, ByteArray(0), "text/plain")
    }
}
