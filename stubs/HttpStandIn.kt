package dev.eltator.huaweitriplogger

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Stand-in base for the servers the app talks to: a JDK HTTP server on this machine's loopback
 * address, on a free port. Each subclass answers its server's requests in [handle].
 */
abstract class HttpStandIn {
    class Reply(val code: Int, val body: ByteArray, val contentType: String = "application/json")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val reply = try {
                handle(exchange)
            } catch (e: Exception) {
                Reply(500, (e.message ?: "error").toByteArray())
            }
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
            exchange.close()
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    protected abstract fun handle(exchange: HttpExchange): Reply

    protected fun json(code: Int, text: String) = Reply(code, text.toByteArray())

    protected fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to java.net.URLDecoder.decode(value, "UTF-8")
        }
}
