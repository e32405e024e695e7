// Stands in for the SDK's backend API: a local HTTP server serving presentations, placements, the
// product catalog and users' subscriptions from stubs/data, and validating purchase receipts.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A file of stubs/data (the project's folder, where Maven runs tests from). */
fun stubData(name: String): File = File(System.getProperty("basedir") ?: ".", "stubs/data/$name")

private fun readData(name: String): JsonElement = Json.parseToJsonElement(stubData(name).readText())

/**
 * GET /presentations/{id}, GET /placements/{id}, GET /products, GET /users/{id}/subscriptions,
 * POST /receipts; every call needs the header X-Api-Key: [apiKey].
 */
class BackendStub(private val apiKey: String = "test-api-key") {
    private val presentations = readData("presentations.json").jsonObject
    private val placements = readData("placements.json").jsonObject
    private val products = readData("products.json").jsonArray
    private val subscriptions = mutableMapOf<String, MutableList<JsonObject>>()
    private val byToken = mutableMapOf<String, JsonObject>()
    private var server: HttpServer? = null

    /** "METHOD /path" of each request, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    /** Bodies of the receipts posted. */
    val receipts: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** When set, every receipt is refused as if the store rejected its token. */
    @Volatile var refusing = false

    init {
        readData("subscriptions.json").jsonObject.forEach { (user, list) ->
            list.jsonArray.forEach { seed ->
                val s = seed.jsonObject
                subscribe(user, planWhere("vendor_id", s.string("plan"))!!, s.string("store_type")!!, s["next_renewal_at"]!!.jsonPrimitive.long)
            }
        }
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL for Fenteno.apiBaseUrl. */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        this.server = server
        return "http://127.0.0.1:${server.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trim('/').split('/')
        requests.add("$method /${path.joinToString("/")}")
        val (code, body) = when {
            exchange.requestHeaders.getFirst("X-Api-Key") != apiKey -> 401 to error("Invalid API key")
            method == "GET" && path.size == 2 && path[0] == "presentations" ->
                presentations[path[1]]?.let { 200 to it } ?: (404 to error("Presentation ${path[1]} not found"))
            method == "GET" && path.size == 2 && path[0] == "placements" -> placement(path[1])
            method == "GET" && path == listOf("products") -> 200 to products
            method == "GET" && path.size == 3 && path[0] == "users" && path[2] == "subscriptions" ->
                200 to synchronized(subscriptions) { JsonArray(subscriptions[path[1]].orEmpty().toList()) }
            method == "POST" && path == listOf("receipts") -> receipt(exchange.requestBody.reader().readText())
            else -> 404 to error("No route for $method ${exchange.requestURI.path}")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The placement's presentation, with the placement's id. */
    private fun placement(id: String): Pair<Int, JsonElement> {
        val presentation = placements[id]?.jsonPrimitive?.content?.let { presentations[it]?.jsonObject }
            ?: return 404 to error("Placement $id not found")
        return 200 to JsonObject(presentation + ("placement_vendor_id" to JsonPrimitive(id)))
    }

    /** Records a subscription to the plan of the receipt's store product (once per token), else refuses it. */
    private fun receipt(text: String): Pair<Int, JsonElement> {
        val receipt = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return 400 to error("Invalid JSON")
        receipts.add(receipt)
        val user = receipt.string("user_id") ?: return 400 to error("user_id missing")
        val plan = receipt.string("store_product_id")?.let { planWhere("store_product_id", it) }
        if (plan == null || refusing) return 422 to error("Receipt of ${receipt.string("store_product_id")} refused")
        val token = receipt.string("token") ?: return 400 to error("token missing")
        synchronized(subscriptions) { byToken[token] }?.let { return 200 to it }
        val renewal = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
        return 201 to subscribe(user, plan, receipt.string("store_type") ?: "google_play_store", renewal)
            .also { synchronized(subscriptions) { byToken[token] = it } }
    }

    private fun subscribe(user: String, plan: JsonObject, storeType: String, renewal: Long): JsonObject =
        synchronized(subscriptions) {
            val product = products.first { p -> p.jsonObject["plans"]!!.jsonArray.any { it == plan } }
            buildJsonObject {
                put("id", "sub-${subscriptions.values.sumOf { it.size } + 1}")
                put("plan", plan)
                put("product", product)
                put("data", buildJsonObject { put("store_type", storeType); put("next_renewal_at", renewal) })
            }.also { subscriptions.getOrPut(user) { mutableListOf() }.add(it) }
        }

    private fun planWhere(key: String, value: String?): JsonObject? = products
        .flatMap { it.jsonObject["plans"]!!.jsonArray }.map { it.jsonObject }
        .firstOrNull { it.string(key) == value }

    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.content

    private fun error(message: String) = buildJsonObject { put("error", message) }
}
