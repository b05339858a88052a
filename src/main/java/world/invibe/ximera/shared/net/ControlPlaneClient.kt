/*
 * Wraps the control-plane HTTP API. Each public method builds a request, runs it through call and
 * decodes the JSON reply with the shared Ktor client. call walks the configured base URLs with the
 * process-wide pinned one first, so every instance shares one working endpoint. Replies that carry
 * servers, extra control-plane URLs and traffic figures pass through absorb into
 * EndpointDirectory.shared and VpnStateHolder before the result is returned.
 */
package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import world.invibe.ximera.currentDeviceInfo
import world.invibe.ximera.shared.protocol.AuthRequest
import world.invibe.ximera.shared.protocol.AuthResponse
import world.invibe.ximera.shared.protocol.CatalogResponse
import world.invibe.ximera.shared.protocol.FeedbackRequest
import world.invibe.ximera.shared.protocol.FeedbackResponse
import world.invibe.ximera.shared.protocol.InboxAckRequest
import world.invibe.ximera.shared.protocol.InboxPollRequest
import world.invibe.ximera.shared.protocol.InboxResponse
import world.invibe.ximera.shared.protocol.LoginRequest
import world.invibe.ximera.shared.protocol.LoginResponse
import world.invibe.ximera.shared.protocol.PresenceRequest
import world.invibe.ximera.shared.protocol.RoutingRule
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.protocol.TrafficHistoryDay
import world.invibe.ximera.shared.protocol.WhitelistedSni
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.DailyTrafficBucket
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException

/**
 * HTTP client of the control plane. [urls] are tried in order; the first that answers is pinned
 * process-wide (see [resetWorkingUrl]) and tried first next time. An HTTP error status is an
 * answer: it surfaces as Ktor's [ResponseException] without trying further URLs.
 */
class ControlPlaneClient(private val urls: List<String>) {

    /** Session for [token]; [serverAddress] picks the exit, else the least loaded one. */
    suspend fun authenticate(token: String, serverAddress: String? = null): SessionParameters {
        // The token and the current device info travel in the JSON body, not in a bearer header.
        val request = AuthRequest(token, currentDeviceInfo())
        val resp: AuthResponse = call { http.post("$it/api/auth") { jsonBody(request) }.body() }
        // absorb runs before the server choice, so endpoints and quota are updated even when the
        // checks below throw.
        absorb(token, resp.servers, resp.controlPlaneUrls, resp.usedBytes, resp.trafficLimit, resp.trafficHistory)
        // An exact address match wins. Otherwise the lowest currentLoad is picked, taking the
        // first of any ties: loads 3, 1, 1 pick the second server. An empty server list throws.
        val server = resp.servers.firstOrNull { it.address == serverAddress }
            ?: resp.servers.minByOrNull { it.currentLoad }
            ?: throw Exception("No servers available")
        // A missing sessionId or masterSecret throws. The secret must be valid Base64 or the
        // decoder throws, and a blank ticket becomes null.
        return SessionParameters(
            sessionId = resp.sessionId ?: throw Exception("Auth response without session"),
            connId = resp.connId,
            masterSecret = Base64.getDecoder().decode(resp.masterSecret ?: throw Exception("Auth response without key")),
            ticket = resp.ticket?.takeIf { it.isNotBlank() },
            server = server,
            availableServers = resp.servers,
        )
    }

    /** Server catalog; also checks the token (guest flag) and refreshes endpoints and traffic. */
    suspend fun fetchServerCatalog(token: String): CatalogResponse {
        val resp: CatalogResponse = call { http.get("$it/api/servers") { bearerAuth(token) }.body() }
        // Guest replies are returned without absorb, so they never touch the endpoint directory or
        // the stored traffic quota.
        if (!resp.guest) {
            absorb(token, resp.servers, resp.controlPlaneUrls, resp.usedBytes, resp.trafficLimit, resp.trafficHistory)
        }
        return resp
    }

    /** Email + password sign-in; returns the access token. */
    suspend fun login(email: String, password: String): String {
        val resp: LoginResponse = call {
            http.post("$it/api/login") { jsonBody(LoginRequest(email = email, password = password)) }.body()
        }
        return resp.token
    }

    suspend fun getInbox(token: String): InboxResponse {
        val device = currentDeviceInfo()
        // The token, the device id and the device's push fields all go in the body.
        val request = InboxPollRequest(token, device.deviceId, device.pushToken, device.pushPlatform)
        return call { http.post("$it/api/inbox") { jsonBody(request) }.body() }
    }

    suspend fun markInboxRead(token: String, ids: List<Long>) {
        val request = InboxAckRequest(token, currentDeviceInfo().deviceId, ids)
        // The reply body is ignored, but because expectSuccess is set, a non-2xx status still
        // throws.
        call { http.post("$it/api/inbox/ack") { jsonBody(request) } }
    }

    suspend fun sendFeedback(request: FeedbackRequest): FeedbackResponse =
        call { http.post("$it/api/feedback") { jsonBody(request) }.body() }

    suspend fun reportPresence(
        token: String,
        sessionId: String?,
        connId: Int?,
        exitAddress: String?,
        location: String?,
    ) {
        val request = PresenceRequest(token, currentDeviceInfo().deviceId, sessionId, connId, exitAddress, location)
        call { http.post("$it/api/presence") { jsonBody(request) } }
    }

    suspend fun getWhitelistedSni(token: String): List<WhitelistedSni> =
        call { http.get("$it/api/sni") { bearerAuth(token) }.body() }

    suspend fun getRoutingRules(token: String): List<RoutingRule> =
        call { http.get("$it/api/routing-rules") { bearerAuth(token) }.body() }

    /** Round trip to the control plane in milliseconds. */
    suspend fun latencyProbe(): Long {
        // The timing wraps the whole call, so failover attempts on unreachable URLs count toward
        // the result. Integer division truncates: 1,999,999 ns gives 1 ms.
        val start = System.nanoTime()
        call { http.get("$it/api/ping") }
        return (System.nanoTime() - start) / 1_000_000
    }

    /**
     * Reified so that the concrete body type reaches Ktor's setBody, which needs it to pick the
     * serializer.
     */
    private inline fun <reified B> HttpRequestBuilder.jsonBody(body: B) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * Quota strings are parsed with toLongOrNull. A missing or non-numeric used or limit becomes
     * null, a day's missing or bad byte count becomes 0, and an empty history is passed as null.
     * The figures are tagged with the token they belong to.
     */
    private fun absorb(
        token: String,
        servers: List<ServerInfo>,
        extraUrls: List<String>,
        used: String?,
        limit: String?,
        history: List<TrafficHistoryDay>,
    ) {
        EndpointDirectory.shared.absorbFromControlPlane(extraUrls, servers)
        VpnStateHolder.setTrafficQuota(
            used = used?.toLongOrNull(),
            limit = limit?.toLongOrNull(),
            serverHistory = history.map { DailyTrafficBucket(it.day, it.bytes?.toLongOrNull() ?: 0L) }
                .takeIf { it.isNotEmpty() },
            forToken = token,
        )
    }

    /** Runs [block] against each base URL, pinned one first, until one answers. */
    private suspend fun <T> call(block: suspend (String) -> T): T {
        // Base URLs are normalized, those that normalizeControlPlaneUrl rejects are dropped, and
        // duplicates are removed.
        val bases = urls.mapNotNull { normalizeControlPlaneUrl(it) }.distinct()
        // The pinned URL goes first only if it is still among this instance's bases: bases [a, b]
        // with b pinned give [b, a].
        val ordered = (listOfNotNull(workingUrl).filter { it in bases } + bases).distinct()
        if (ordered.isEmpty()) throw IllegalStateException("No control-plane URLs configured")
        var last: Exception? = null
        for (base in ordered) {
            try {
                // Success pins this base for later calls from any instance.
                return block(base).also { workingUrl = base }
            } catch (e: CancellationException) {
                // This catch must come before the generic Exception branch, or a cancelled call
                // would be logged and retried on the next URL.
                throw e
            } catch (e: ResponseException) {
                // The server answered with an error status, so it stays pinned and the error goes
                // to the caller without trying other URLs.
                workingUrl = base
                throw e
            } catch (e: Exception) {
                // A pinned URL that fails at the transport level is unpinned, and the loop tries
                // the next base.
                if (workingUrl == base) workingUrl = null
                ConnectionLog.w("Control plane $base unreachable: ${e.message}")
                last = e
            }
        }
        // Reached only after every base has failed; ordered is non-empty, so last holds the final
        // failure.
        throw last!!
    }

    companion object {
        /**
         * Volatile because calls from different coroutines and threads read and write the pin
         * without locking.
         */
        @Volatile
        private var workingUrl: String? = null

        /** Forgets the pinned URL, so the next call tries the list from the start. */
        fun resetWorkingUrl() {
            workingUrl = null
        }

        internal val http: HttpClient by lazy {
            HttpClient(OkHttp) {
                // Makes non-2xx statuses throw ResponseException, which call relies on to tell an
                // error answer from an unreachable host.
                expectSuccess = true
                install(ContentNegotiation) {
                    // Unknown fields in replies are ignored, and null properties are left out of
                    // request bodies.
                    json(Json { ignoreUnknownKeys = true; explicitNulls = false })
                }
                install(HttpTimeout) {
                    // Connect attempts give up after 5 s and whole requests after 15 s, which
                    // bounds the time call spends on each base.
                    connectTimeoutMillis = 5_000
                    requestTimeoutMillis = 15_000
                }
            }
        }
    }
}
