/*
 * Replies by path alone, ignoring method and body; any other path gets 404.
 */
package dev.eltator.huaweitriplogger

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import org.json.JSONObject

/**
 * Stand-in for the licence service: issues challenges (GET /v1/challenge) and refuses every
 * activate, trial, recover and grace-extension request with 403. It issues no entitlement.
 */
class LicenceServiceStandIn : HttpStandIn() {
    override fun handle(exchange: HttpExchange): Reply = when (exchange.requestURI.path) {
        "/v1/challenge" -> json(200, JSONObject().put("challenge", UUID.randomUUID().toString()).toString())
        "/v1/activate", "/v1/trial", "/v1/recover", "/v1/grace-extension" ->
            json(403, JSONObject().put("error", "refused").toString())
        else -> json(404, "{}")
    }
}
