/*
 * Sends JSON requests with HttpURLConnection on the IO dispatcher and decodes the answers with
 * plyJson. get and post share one path: join the base URL and the path, set timeouts and headers,
 * write any body, then read the success body or the error body. The connection is closed before
 * anything is decoded. I/O failures become CloudServiceNetworkConnectionFailed; error codes and
 * undecodable bodies become PLYError.Application.
 */
package io.fenteno.managers

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Decodes what the API and templates send; keys the SDK does not know are skipped. */
internal val plyJson = Json { ignoreUnknownKeys = true }

/**
 * Calls the backend API at Fenteno.apiBaseUrl with the app's key. An unreachable server throws
 * CloudServiceNetworkConnectionFailed; an error answer or a body that does not decode throws
 * PLYError.Application with the API's message.
 */
internal object PLYApi {

    /**
     * URLEncoder form-encodes, turning spaces into "+"; replacing these with "%20" makes the
     * result fit a path segment. For example, "a b/c" becomes "a%20b%2Fc".
     */
    fun segment(id: String): String = URLEncoder.encode(id, "UTF-8").replace("+", "%20")

    suspend fun <T> get(path: String, deserializer: KSerializer<T>): T = request("GET", path, null, deserializer)

    suspend fun <T> post(path: String, body: String, deserializer: KSerializer<T>): T = request("POST", path, body, deserializer)

    private suspend fun <T> request(method: String, path: String, body: String?, deserializer: KSerializer<T>): T =
        withContext(Dispatchers.IO) {
            val (code, text) = try {
                // trimEnd('/') drops trailing slashes, so a base of ".../v1/" plus "/products"
                // gives one slash.
                val connection = URL(Fenteno.apiBaseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = method
                    // Connecting may take up to 10 s and reading up to 15 s; a timeout is an
                    // IOException, so it ends as CloudServiceNetworkConnectionFailed.
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 15_000
                    connection.setRequestProperty("Accept", "application/json")
                    // Without an API key the header is left out.
                    Fenteno.apiKey?.let { connection.setRequestProperty("X-Api-Key", it) }
                    if (body != null) {
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        // toByteArray encodes the body as UTF-8.
                        connection.outputStream.use { it.write(body.toByteArray()) }
                    }
                    val code = connection.responseCode
                    // errorStream can be null when the server sent no body, which gives an empty
                    // text.
                    val stream = if (code < 400) connection.inputStream else connection.errorStream
                    code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
                } finally {
                    // In finally, the connection is closed even when writing or reading throws.
                    connection.disconnect()
                }
            } catch (e: IOException) {
                PLYLogger.e("API $method $path failed", e)
                // The I/O exception is only logged; callers see just the network error.
                throw PLYError.CloudServiceNetworkConnectionFailed
            }
            // For example, a 404 answering {"error":"Not found"} throws Application("Not found"),
            // while a 500 with an HTML body gives "API error 500 on /products".
            if (code >= 400) throw PLYError.Application(errorMessage(text) ?: "API error $code on $path")
            try {
                // SerializationException is an IllegalArgumentException, so a malformed body, a
                // missing field or an empty success body all become Application errors.
                plyJson.decodeFromString(deserializer, text)
            } catch (e: IllegalArgumentException) {
                throw PLYError.Application("Invalid API answer for $path: ${e.message}")
            }
        }

    /** The API answers errors as {"error": "..."}. */
    private fun errorMessage(text: String): String? =
        runCatching { plyJson.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
}
