// A stand-in for the speed-test endpoint the app's speed test measures against, used by runs and
// tests: an HTTP server on 127.0.0.1 (com.sun.net.httpserver, ephemeral port) that streams N bytes
// for `GET /__down?bytes=N` and reads and counts the body of `POST /__up`, the two calls
// VpnViewModel.runSpeedTest makes.
package world.invibe.ximera.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Start with `SpeedTestStub().start()` and point the app at [url]
 * (`System.setProperty(Config.SPEED_TEST_URL_PROPERTY, stub.url)`).
 */
class SpeedTestStub : AutoCloseable {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Bytes sent by `__down` and received by `__up` since start. */
    val bytesServed = AtomicLong()
    val bytesReceived = AtomicLong()
    val uploads = AtomicLong()

    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: error("not started")}"

    fun start(): SpeedTestStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "speed-stub").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/__down") { ex -> try { down(ex) } finally { ex.close() } }
        s.createContext("/__up") { ex -> try { up(ex) } finally { ex.close() } }
        s.start()
        server = s
        executor = pool
        return this
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun down(ex: HttpExchange) {
        if (ex.requestMethod != "GET") return ex.sendResponseHeaders(405, -1)
        val n = ex.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("bytes=") }?.removePrefix("bytes=")?.toLongOrNull()
        // At most 100 MB per request; a missing or bad count is a client error.
        if (n == null || n < 0 || n > 100_000_000) return ex.sendResponseHeaders(400, -1)
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, if (n == 0L) -1 else n)
        if (n == 0L) return
        val chunk = ByteArray(64 * 1024)
        var left = n
        ex.responseBody.use { out ->
            while (left > 0) {
                val k = minOf(left, chunk.size.toLong()).toInt()
                out.write(chunk, 0, k)
                left -= k
            }
        }
        bytesServed.addAndGet(n)
    }

    private fun up(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return ex.sendResponseHeaders(405, -1)
        val buf = ByteArray(64 * 1024)
        var total = 0L
        ex.requestBody.use { input ->
            while (true) {
                val k = input.read(buf)
                if (k < 0) break
                total += k
            }
        }
        bytesReceived.addAndGet(total)
        uploads.incrementAndGet()
        val reply = "{\"received\":$total}".encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, reply.size.toLong())
        ex.responseBody.use { it.write(reply) }
    }
}
