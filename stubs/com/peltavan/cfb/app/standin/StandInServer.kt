// Stand-in for the app's three backend servers (the service, the logging server and the geo server),
// which are out of reach here: one small HTTP server on 127.0.0.1, at a free port, that records every
// request it gets.
//   POST /api/messageFromMobile  the service: answers {"vToken": the token it issued for the sender's
//        oauthUserId, "hasBrowserClient": whether a browser client is registered for that user}; a
//        request without oauthUserId, or with a vToken other than the one issued, gets {"reason": ...}
//   POST /p1  the logging server: keeps each batch's beacons
//   GET  /    the geo server: answers {"cc": the country it was started with}
package com.peltavan.cfb.app.standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class StandInServer(private val country: String) {
    class Request(val method: String, val path: String, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    val beacons = CopyOnWriteArrayList<JsonObject>()
    private val vTokens = ConcurrentHashMap<String, String>()
    private val browserClients = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val address get() = "http://127.0.0.1:${server.address.port}"

    /** The browser's side: a browser client signs in for this user. */
    fun registerBrowserClient(userId: String) {
        browserClients.add(userId)
    }

    fun start(): StandInServer {
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.add(Request(method, path, body))
        val (status, answer) = when ("$method $path") {
            "POST /api/messageFromMobile" -> message(JsonParser.parseString(body).asJsonObject)
            "POST /p1" -> {
                JsonParser.parseString(body).asJsonObject.getAsJsonArray("beacons").forEach { beacons.add(it.asJsonObject) }
                200 to JsonObject()
            }
            "GET /" -> 200 to JsonObject().apply { addProperty("cc", country) }
            else -> 404 to reason("no such resource")
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun message(request: JsonObject): Pair<Int, JsonObject> {
        val userId = request.get("oauthUserId")?.asString ?: return 400 to reason("oauthUserId missing")
        val issued = vTokens.getOrPut(userId) { UUID.randomUUID().toString() }
        val sent = request.get("vToken")?.asString
        if (sent != null && sent != issued) return 403 to reason("invalid vToken")
        return 200 to JsonObject().apply {
            addProperty("vToken", issued)
            addProperty("hasBrowserClient", userId in browserClients)
        }
    }

    private fun reason(text: String) = JsonObject().apply { addProperty("reason", text) }
}
