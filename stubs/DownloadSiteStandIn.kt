package dev.eltator.huaweitriplogger

import com.sun.net.httpserver.HttpExchange

/**
 * Stand-in for the developer download site: serves the files it is given (such as
 * developer/latest.json and the APK it names) by path, and 404 for any other path.
 */
class DownloadSiteStandIn : HttpStandIn() {
    val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    override fun handle(exchange: HttpExchange): Reply =
        files[exchange.requestURI.path.trimStart('/')]?.let { Reply(200, it, "application/octet-stream") }
            ?: json(404, "{}")
}
