/*
 * One HTTP exchange off the main thread: a POST of JSON, or a GET when there is no body. The reply
 * carries the status and the body as JSON (empty when the body is not JSON). A missing connection
 * throws.
 */
package com.syvario.core

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Net {
    class Reply(val status: Int, val json: JSONObject)

    suspend fun send(
        url: String,
        body: String?,
        headers: Map<String, String> = emptyMap(),
        timeoutMillis: Int = 30_000,
    ): Reply = withContext(Dispatchers.IO) {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = timeoutMillis
            c.readTimeout = timeoutMillis
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = c.responseCode
            val text = (if (status < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            Reply(status, runCatching { JSONObject(text) }.getOrElse { JSONObject() })
        } finally { c.disconnect() }
    }
}
