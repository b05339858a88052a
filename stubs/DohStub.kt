// Stand-in for the DNS-over-HTTPS resolvers (RFC 8484 POST, application/dns-message) the VPN asks
// for names, used by runs and tests: point the app at it with
// System.setProperty(DnsOverHttps.ENDPOINTS_PROPERTY, stub.url). Answers A questions from the
// records added with [addRecord] (NXDOMAIN for unknown names) and counts the queries it served.
package world.invibe.ximera.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class DohStub : AutoCloseable {
    private val records = ConcurrentHashMap<String, ByteArray>()
    private var server: HttpServer? = null
    val queries = AtomicInteger()

    val url: String get() = "http://127.0.0.1:${server!!.address.port}/dns-query"

    fun addRecord(name: String, ipv4: String) {
        records[name.lowercase().trimEnd('.')] = InetAddress.getByName(ipv4).address
    }

    fun start(): DohStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/dns-query") { ex ->
            val query = ex.requestBody.readBytes()
            // Only POST is answered here; a GET that carries the query in a base64url dns
            // parameter gets 400, whereas RFC 8484 servers must accept both methods.
            val answer = if (ex.requestMethod == "POST" && query.size >= 12) answer(query) else null
            if (answer == null) {
                ex.sendResponseHeaders(400, -1)
            } else {
                queries.incrementAndGet()
                ex.responseHeaders.add("Content-Type", "application/dns-message")
                ex.sendResponseHeaders(200, answer.size.toLong())
                ex.responseBody.use { it.write(answer) }
            }
            ex.close()
        }
        s.start()
        server = s
        return this
    }

    /** The response to [query]: its question echoed, one A record when the name is known. */
    private fun answer(query: ByteArray): ByteArray? {
        val labels = ArrayList<String>()
        var p = 12
        while (true) {
            if (p >= query.size) return null
            val len = query[p].toInt() and 0xFF
            if (len == 0) break
            labels += String(query, p + 1, len, Charsets.US_ASCII)
            p += 1 + len
        }
        val questionEnd = p + 5
        if (questionEnd > query.size) return null
        val type = ((query[p + 1].toInt() and 0xFF) shl 8) or (query[p + 2].toInt() and 0xFF)
        val ip = records[labels.joinToString(".").lowercase()]
        val out = query.copyOfRange(0, questionEnd).toMutableList()
        out[2] = (0x80 or (query[2].toInt() and 0x01)).toByte() // QR, keep RD
        out[3] = (0x80 or if (ip == null) 3 else 0).toByte() // RA, NOERROR / NXDOMAIN
        val withAnswer = ip != null && type == 1
        out[6] = 0; out[7] = if (withAnswer) 1 else 0
        for (i in 8..11) out[i] = 0
        // Every answer has the same fixed TTL and at most one A record per name, where a real
        // resolver returns the record's own remaining TTL and may return several addresses.
        if (withAnswer) {
            // Name pointer to the question, type A, class IN, TTL 60, 4 bytes.
            out += listOf(0xC0, 0x0C, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4).map { it.toByte() }
            out += ip!!.toList()
        }
        return out.toByteArray()
    }

    override fun close() {
        server?.stop(0)
    }
}
