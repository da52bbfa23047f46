/*
 * STAND-IN for the Revenuex backend: an HTTP server on 127.0.0.1 serving the endpoints that the
 * library's Impl*Api classes call. Applications, with their products and offerings, come per
 * "clientid" header from a data file (applications.json beside this file); an unknown client id is
 * refused with 401. Users (by the "user-revenueXId" header) and validated purchases (by receiptData)
 * are kept in memory and answered from what was sent.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RevenuexBackend(dataFile: File = File("stubs/backend/applications.json"), port: Int = 0) {

    data class Attribute(val name: String, val value: String)

    data class User(
        val applicationId: String,
        val revenueXId: String,
        val createdAt: Long,
        var updatedAt: Long,
        var lastSeenDate: Long,
        val attributes: MutableList<Attribute> = CopyOnWriteArrayList()
    )

    private class Refused(val status: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val applications: Map<String, JsonObject> = JsonParser.parseString(dataFile.readText())
        .asJsonObject.getAsJsonArray("applications")
        .map { it.asJsonObject }
        .associateBy { it.get("clientId").asString }

    /** Users by client id, then by revenueX id. */
    val users = ConcurrentHashMap<String, MutableMap<String, User>>()

    /** Validated purchases by client id, then by receiptData, as the library sent them. */
    val purchases = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()

    /** Every request, as "METHOD path". */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> handle(exchange) }
        start()
    }

    val rootUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        requests += route
        val (status, body) = try {
            200 to answer(route, exchange)
        } catch (refused: Refused) {
            refused.status to gson.toJson(mapOf("message" to refused.message))
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(route: String, exchange: HttpExchange): String {
        val clientId = exchange.requestHeaders.getFirst("clientid")
        val application = applications[clientId] ?: throw Refused(401, "Unknown client id: $clientId")
        val appId = application.get("id").asString
        val text = exchange.requestBody.bufferedReader().readText()
        return when (route) {
            "GET /api/products/all" -> gson.toJson(application.getAsJsonArray("products").map { product ->
                product.asJsonObject.deepCopy().apply { addProperty("application", appId) }
            })
            "GET /api/offerings/currentby/application" -> gson.toJson(
                application.getAsJsonArray("offerings").map { it.asJsonObject }
                    .firstOrNull { it.get("isCurrent")?.asBoolean == true }
                    ?: throw Refused(404, "No current offering")
            )
            "POST /api/transactions/validate" -> {
                val purchase = JsonParser.parseString(text.ifBlank { "{}" }).asJsonObject
                val receipt = purchase.get("receiptData")?.asString ?: throw Refused(400, "receiptData is required")
                purchase.addProperty("revenueXId", exchange.requestHeaders.getFirst("user-revenueXId"))
                purchases.getOrPut(clientId) { ConcurrentHashMap() }[receipt] = purchase
                gson.toJson(purchase)
            }
            "POST /api/transactions/application-users/open-event" -> gson.toJson(user(clientId, appId, exchange))
            "POST /api/transactions/application-users/set-attributes" -> {
                val user = user(clientId, appId, exchange)
                JsonParser.parseString(text).asJsonObject.entrySet().forEach { (name, value) ->
                    user.attributes.removeAll { it.name == name }
                    user.attributes += Attribute(name, value.asString)
                }
                user.updatedAt = System.currentTimeMillis()
                gson.toJson(user)
            }
            else -> throw Refused(404, "No such endpoint: $route")
        }
    }

    /** The user of the request, made on first sight; every call marks it as seen now. */
    private fun user(clientId: String, appId: String, exchange: HttpExchange): User {
        val id = exchange.requestHeaders.getFirst("user-revenueXId") ?: throw Refused(400, "user-revenueXId is required")
        val now = System.currentTimeMillis()
        return users.getOrPut(clientId) { ConcurrentHashMap() }
            .getOrPut(id) { User(appId, id, now, now, now) }
            .apply { lastSeenDate = now }
    }
}
