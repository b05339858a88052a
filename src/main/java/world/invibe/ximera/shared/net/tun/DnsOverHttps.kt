package world.invibe.ximera.shared.net.tun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.accept
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException

/**
 * Resolves DNS queries by sending the *raw DNS message bytes* as
 * `application/dns-message` POST bodies over HTTPS, following RFC 8484.
 *
 * Endpoints listed below are IP literals and are tried in order until one
 * returns a non-empty successful reply.
 */
object DnsOverHttps {
    /** System property: comma-separated DoH URLs used instead of the built-in list (runs, tests). */
    const val ENDPOINTS_PROPERTY = "ximera.dohUrls"

    private val endpoints: List<String>
        get() = System.getProperty(ENDPOINTS_PROPERTY).orEmpty().split(',').map { it.trim() }
            .filter { it.isNotEmpty() }.ifEmpty { defaultEndpoints }

    /**
     * List order is the fallback order. IP literals mean no name lookup is needed to reach a
     * resolver.
     */
    private val defaultEndpoints = listOf(
        "https://1.1.1.1/dns-query",       // Cloudflare
        "https://8.8.4.4/dns-query",       // Google
        "https://9.9.9.9/dns-query",       // Quad9
        "https://1.0.0.1/dns-query",       // Cloudflare
        "https://8.8.8.8/dns-query",       // Google
    )

    private val dnsMessage = ContentType.parse("application/dns-message")

    /**
     * With expectSuccess off, a non-2xx response is returned instead of thrown, so resolve checks
     * the status itself. Without redirects, a reply only comes from a listed endpoint.
     */
    private val client = HttpClient {
        expectSuccess = false
        followRedirects = false
        // Each attempt is capped at 4 s, so five failing endpoints can hold one query for about 20
        // s.
        install(HttpTimeout) { requestTimeoutMillis = 4_000; connectTimeoutMillis = 4_000; socketTimeoutMillis = 4_000 }
    }

    /**
     * AAAA queries are answered locally with NODATA; any other query is sent upstream
     * and AAAA records are stripped from the reply. Returns null if the query is empty
     * or no endpoint gives a usable reply.
     */
    suspend fun resolve(dnsQuery: ByteArray): ByteArray? {
        if (dnsQuery.isEmpty()) return null
        if (DnsAaaaFilter.isAaaaQuery(dnsQuery)) return DnsAaaaFilter.nodata(dnsQuery)
        for (url in endpoints) {
            try {
                val resp = client.post(url) {
                    contentType(dnsMessage)
                    accept(dnsMessage)
                    setBody(dnsQuery)
                }
                if (!resp.status.isSuccess()) continue
                val body = resp.bodyAsBytes()
                // An empty 2xx body counts as a failure and moves on to the next endpoint.
                if (body.isNotEmpty()) return DnsAaaaFilter.stripAaaa(body)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // try next endpoint
            }
        }
        return null
    }
}
