// Stand-in for the reporting server: a small HTTP server on 127.0.0.1 that keeps what it receives and answers each report with a fresh id.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** One request as the server received it. */
data class ReceivedRequest(val method: String, val path: String, val appToken: String?, val body: String)

/**
 * Answers every POST with 200 and {"id":"<fresh id>"} (other methods with 200 and {}), unless told
 * to answer "rate limited" (429 with {"period": N}) or to fail with a given code; reset() goes back
 * to normal answers.
 */
class BackendStandIn(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val requests = CopyOnWriteArrayList<ReceivedRequest>()

    @Volatile
    private var rateLimitPeriod: Int? = null

    @Volatile
    private var failureCode: Int? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    /** What was received so far, oldest first. */
    val received: List<ReceivedRequest>
        get() = requests.toList()

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop(0)
    }

    fun rateLimitFor(periodSeconds: Int) {
        failureCode = null
        rateLimitPeriod = periodSeconds
    }

    fun failWith(code: Int) {
        rateLimitPeriod = null
        failureCode = code
    }

    fun reset() {
        rateLimitPeriod = null
        failureCode = null
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        requests.add(
            ReceivedRequest(
                method = exchange.requestMethod,
                path = exchange.requestURI.path,
                appToken = exchange.requestHeaders.getFirst("IBG-APP-TOKEN"),
                body = body
            )
        )
        val period = rateLimitPeriod
        val failure = failureCode
        val (code, answer) = when {
            period != null -> 429 to """{"period": $period}"""
            failure != null -> failure to "{}"
            exchange.requestMethod == "POST" -> 200 to """{"id":"${UUID.randomUUID()}"}"""
            else -> 200 to "{}"
        }
        val bytes = answer.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
