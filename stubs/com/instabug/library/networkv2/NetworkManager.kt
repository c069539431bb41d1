// Stand-in for the absent host core library: sends a Request over HTTP to the base URL in SettingsManager.
package com.instabug.library.networkv2

import com.instabug.library.networkv2.request.Request
import com.instabug.library.settings.SettingsManager
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class NetworkManager {
    /**
     * Sends the request on the calling thread to SettingsManager's baseUrl + endpoint, with the
     * app token in the IBG-APP-TOKEN header and the JSON body. A 2xx answer gives onSucceeded
     * with its code and body text; 429 gives onFailed(RateLimitedException(period)) where period
     * is the body's "period" in seconds; any other code or I/O failure gives onFailed(IOException).
     * [type] and [checkConnectivity] are taken as they come: this stand-in sends every request as
     * plain JSON and lets a missing network fail as an IOException.
     */
    fun doRequestOnSameThread(
        type: Int,
        request: Request,
        checkConnectivity: Boolean,
        callbacks: Request.Callbacks<RequestResponse?, Throwable?>
    ) {
        val outcome = runCatching { send(request) }
        outcome.exceptionOrNull()?.let {
            callbacks.onFailed(it)
            return
        }
        val (code, body) = outcome.getOrThrow()
        when {
            code in 200..299 -> callbacks.onSucceeded(RequestResponse(code, body))
            code == 429 -> callbacks.onFailed(RateLimitedException(periodOf(body)))
            else -> callbacks.onFailed(IOException("Request to ${request.endpoint} failed with code $code"))
        }
    }

    private fun send(request: Request): Pair<Int, String> {
        val settings = SettingsManager.getInstance()
        val baseUrl = settings.baseUrl ?: throw IOException("No base URL set")
        val connection = URL(baseUrl.trimEnd('/') + request.endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("Accept", "application/json")
            (request.tokenProvider?.getAppToken() ?: settings.appToken)?.let {
                connection.setRequestProperty("IBG-APP-TOKEN", it)
            }
            val body = request.requestBody
            if (body != null && request.method != "GET") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return code to text
        } finally {
            connection.disconnect()
        }
    }

    private fun periodOf(body: String): Int = runCatching { JSONObject(body).optInt("period", 0) }.getOrDefault(0)

    private companion object {
        const val TIMEOUT_MILLIS = 15_000
    }
}
