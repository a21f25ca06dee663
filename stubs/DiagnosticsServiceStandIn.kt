package dev.eltator.huaweitriplogger

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

/**
 * Stand-in for the diagnostics service: stores each posted report under a "TL-" id and answers
 * a report's status. With [refusing] set it answers every request with HTTP 503.
 */
class DiagnosticsServiceStandIn : HttpStandIn() {
    private val reports = linkedMapOf<String, String>()

    @Volatile
    var refusing = false

    val endpoint: String get() = "$url/v1/diagnostics/report"

    @Synchronized
    override fun handle(exchange: HttpExchange): Reply {
        if (refusing) return json(503, "{}")
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "POST" && path == "/v1/diagnostics/report") {
            val report = JSONObject(exchange.requestBody.readBytes().decodeToString()).getString("report")
            val reportId = "TL-${reports.size + 1}"
            reports[reportId] = report
            return json(200, JSONObject().put("status", "ok").put("reportId", reportId).toString())
        }
        val reportId = path.removePrefix("/v1/diagnostics/report/")
        if (exchange.requestMethod == "GET" && reportId in reports) {
            return json(200, JSONObject().put("status", "received").put("note", "${reports.getValue(reportId).length} characters").toString())
        }
        return json(404, "{}")
    }
}
