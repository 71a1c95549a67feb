/*
 * Sends JSON requests to the server's "/api/v1/" path and returns the parsed response body. The
 * get and post methods both pass their arguments to request, which builds the URL and sets
 * timeouts, headers and an optional bearer token. It then writes any payload, reads the body from
 * the success or error stream, and parses it. Any status outside 200..299 ends as an
 * IllegalStateException.
 */
package com.cytabex.mobile

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApiClient {
    private const val CONNECT_TIMEOUT_MS = 15000
    private const val READ_TIMEOUT_MS = 20000
    // The "cytabex.baseUrl" system property points the app at another server, such as a local stand-in.
    private val apiBaseUrl = System.getProperty("cytabex.baseUrl", BuildConfig.BASE_URL).trimEnd('/') + "/api/v1/"

    fun get(path: String, token: String? = null): JSONObject {
        return request("GET", path, null, token)
    }

    fun post(path: String, payload: JSONObject, token: String? = null): JSONObject {
        return request("POST", path, payload, token)
    }

    private fun request(method: String, path: String, payload: JSONObject?, token: String?): JSONObject {
        // Leading slashes on path are stripped because the base already ends in "/", so "/users"
        // and "users" both give ".../api/v1/users".
        val url = URL(apiBaseUrl + path.trimStart('/'))
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // A null or blank token sends no Authorization header, so the request goes out
            // unauthenticated.
            if (!token.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
        }

        if (payload != null) {
            // doOutput must be set before outputStream is taken; use closes the writer, which
            // sends the body before the status is read.
            connection.doOutput = true
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
            }
        }

        // Reading responseCode sends the request and waits for the reply. Bodies of 4xx/5xx
        // replies come from errorStream, which can be null, in which case readStream returns "".
        val statusCode = connection.responseCode
        val body = readStream(if (statusCode in 200..299) connection.inputStream else connection.errorStream)
        // An error page that is not JSON still ends in the HTTP error below.
        val json = if (body.isBlank()) JSONObject() else runCatching { JSONObject(body) }
            .getOrElse { if (statusCode in 200..299) throw it else JSONObject() }

        // A 404 with body {"message":"x"} throws "x"; with an empty body it throws "Erro HTTP
        // 404".
        if (statusCode !in 200..299) {
            throw IllegalStateException(json.optString("message", "Erro HTTP $statusCode"))
        }

        return json
    }

    /**
     * Closes the stream after reading it whole, and decodes it with the platform default charset.
     */
    private fun readStream(stream: InputStream?): String {
        if (stream == null) return ""
        return BufferedReader(InputStreamReader(stream)).use { reader ->
            reader.readText()
        }
    }
}

/** optString reads a JSON null as the text "null"; this gives the fallback for it instead. */
fun JSONObject.optText(name: String, fallback: String): String = if (isNull(name)) fallback else optString(name, fallback)
