// A stand-in for the Ximera control plane, used by runs and tests: an HTTP server on 127.0.0.1
// (com.sun.net.httpserver) speaking the JSON of shared/protocol, with real state: access tokens
// (valid / guest / unknown), email+password accounts, a server catalog, sessions issued by auth,
// inbox rows with read state, feedback reports, presence, routing rules, whitelisted SNI, a
// latency endpoint and a bootstrap manifest signed with Ed25519 (the app's Config holds the
// public half of the key below).
package world.invibe.ximera.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import world.invibe.ximera.shared.protocol.AuthRequest
import world.invibe.ximera.shared.protocol.AuthResponse
import world.invibe.ximera.shared.protocol.CatalogResponse
import world.invibe.ximera.shared.protocol.DeviceInfo
import world.invibe.ximera.shared.protocol.FeedbackRequest
import world.invibe.ximera.shared.protocol.FeedbackResponse
import world.invibe.ximera.shared.protocol.InboxAckRequest
import world.invibe.ximera.shared.protocol.InboxNotification
import world.invibe.ximera.shared.protocol.InboxPollRequest
import world.invibe.ximera.shared.protocol.InboxResponse
import world.invibe.ximera.shared.protocol.LoginRequest
import world.invibe.ximera.shared.protocol.LoginResponse
import world.invibe.ximera.shared.protocol.PresenceRequest
import world.invibe.ximera.shared.protocol.RoutingRule
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.TrafficHistoryDay
import world.invibe.ximera.shared.protocol.WhitelistedSni
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Start with `ControlPlaneStub().start()`; point the app at it with
 * `System.setProperty(Config.CONTROL_PLANE_URLS_PROPERTY, stub.url)` (and, for bootstrap runs,
 * `Config.BOOTSTRAP_URLS_PROPERTY` = [bootstrapUrl]). Listens on 127.0.0.1, port 0 by default.
 */
class ControlPlaneStub(private val requestedPort: Int = 0) : AutoCloseable {

    data class Account(val usedBytes: Long, val trafficLimit: Long, val history: List<TrafficHistoryDay>, val guest: Boolean)

    /** Session issued by `/api/auth`; the data-plane stand-in looks sessions up by id or ticket. */
    class IssuedSession(
        val token: String,
        val sessionId: String,
        val connId: Int,
        val masterSecret: ByteArray,
        val ticket: String,
        val device: DeviceInfo?,
    )

    @Serializable
    private data class SignedManifest(val v: Int, val ts: Long, val controlPlaneUrls: List<String>, val sig: String)

    @Serializable
    private data class ErrorBody(val success: Boolean = false, val error: String)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val random = SecureRandom()
    private var server: HttpServer? = null

    private val tokens = mutableMapOf<String, Account>()
    private val passwords = mutableMapOf<String, Pair<String, String>>() // email → (password, token)
    private var servers: List<ServerInfo> = listOf(ServerInfo(address = "127.0.0.1", port = 0, location = "FI"))
    private val sessions = mutableListOf<IssuedSession>()
    private val inbox = mutableListOf<Pair<String, InboxNotification>>() // token → row
    private val feedback = mutableListOf<FeedbackRequest>()
    private val presence = mutableListOf<PresenceRequest>()
    private val hits = mutableMapOf<String, Int>()
    private var nextInboxId = 1L

    /** Extra control-plane URLs the catalog and auth advertise. */
    @Volatile var advertisedControlPlaneUrls: List<String> = emptyList()
    /** URLs the signed bootstrap manifest lists; defaults to this stub's own [url]. */
    @Volatile var manifestUrls: List<String>? = null
    @Volatile var routingRules: List<RoutingRule> = listOf(RoutingRule("*.ru", "direct"), RoutingRule("*", "vpn"))
    @Volatile var whitelistedSni: List<WhitelistedSni> = listOf(
        WhitelistedSni("yandex.ru", supportsTls13 = true, supportsQuic = true, supportsWebRtc = false),
        WhitelistedSni("legacy.example", supportsTls13 = false, supportsQuic = false, supportsWebRtc = false),
    )

    val port: Int get() = server?.address?.port ?: error("not started")
    val url: String get() = "http://127.0.0.1:$port"
    val bootstrapUrl: String get() = "$url/api/bootstrap"

    fun start(): ControlPlaneStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "cp-stub").apply { isDaemon = true } }
        s.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 400, ErrorBody(error = "Bad request: ${e.message}"))
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    // ── State set and read by tests and runs ──

    @Synchronized fun addToken(
        token: String,
        guest: Boolean = false,
        usedBytes: Long = 0,
        trafficLimit: Long = 0,
        history: List<TrafficHistoryDay> = emptyList(),
    ) {
        tokens[token] = Account(usedBytes, trafficLimit, history, guest)
    }

    /** Registers an email/password account with a fresh valid token; returns the token. */
    @Synchronized fun addAccount(email: String, password: String): String {
        val token = "acc-" + UUID.randomUUID()
        addToken(token)
        passwords[email.lowercase()] = password to token
        return token
    }

    @Synchronized fun setServers(list: List<ServerInfo>) {
        servers = list
    }

    @Synchronized fun addInboxMessage(token: String, title: String, body: String): Long {
        val id = nextInboxId++
        inbox += token to InboxNotification(id, title, body, java.time.Instant.now().toString(), read = false)
        return id
    }

    @Synchronized fun isInboxRead(id: Long): Boolean = inbox.first { it.second.id == id }.second.read

    @Synchronized fun feedbackReports(): List<FeedbackRequest> = feedback.toList()

    @Synchronized fun presenceReports(): List<PresenceRequest> = presence.toList()

    @Synchronized fun issuedSessions(): List<IssuedSession> = sessions.toList()

    @Synchronized fun sessionForTicket(ticket: String): IssuedSession? = sessions.lastOrNull { it.ticket == ticket }

    /** Number of requests seen on [path], e.g. "/api/bootstrap". */
    @Synchronized fun hits(path: String): Int = hits[path] ?: 0

    // ── HTTP ──

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val body = ex.requestBody.readBytes().decodeToString()
        synchronized(this) { hits[path] = (hits[path] ?: 0) + 1 }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        when ("${ex.requestMethod} $path") {
            "POST /api/auth" -> auth(ex, json.decodeFromString<AuthRequest>(body))
            "GET /api/servers" -> catalog(ex, bearer)
            "POST /api/login" -> login(ex, json.decodeFromString<LoginRequest>(body))
            "POST /api/inbox" -> inboxPoll(ex, json.decodeFromString<InboxPollRequest>(body))
            "POST /api/inbox/ack" -> inboxAck(ex, json.decodeFromString<InboxAckRequest>(body))
            "POST /api/feedback" -> {
                val report = json.decodeFromString<FeedbackRequest>(body)
                val id = synchronized(this) { feedback += report; "r-${feedback.size}" }
                reply(ex, 200, FeedbackResponse(success = true, reportId = id))
            }
            "POST /api/presence" -> {
                val req = json.decodeFromString<PresenceRequest>(body)
                if (account(req.token) == null) return invalidToken(ex)
                synchronized(this) { presence += req }
                reply(ex, 200, FeedbackResponse(success = true))
            }
            "GET /api/sni" -> if (account(bearer) == null) invalidToken(ex) else reply(ex, 200, whitelistedSni)
            "GET /api/routing-rules" -> if (account(bearer) == null) invalidToken(ex) else reply(ex, 200, routingRules)
            "GET " -> reply(ex, 200, FeedbackResponse(success = true, message = "control plane"))
            "GET /api/ping" -> reply(ex, 200, FeedbackResponse(success = true, message = "pong"))
            "GET /api/bootstrap" -> reply(ex, 200, signedManifest(manifestUrls ?: listOf(url)))
            else -> reply(ex, 404, ErrorBody(error = "Not found"))
        }
    }

    private fun auth(ex: HttpExchange, req: AuthRequest) {
        val acc = account(req.token) ?: return invalidToken(ex)
        if (acc.guest) return reply(ex, 403, ErrorBody(error = "Guest tokens cannot authenticate"))
        val secret = ByteArray(32).also { random.nextBytes(it) }
        val session = synchronized(this) {
            IssuedSession(
                token = req.token,
                sessionId = UUID.randomUUID().toString(),
                connId = generateSequence { random.nextInt(Int.MAX_VALUE - 2) + 1 }
                    .first { id -> sessions.none { it.connId == id } },
                masterSecret = secret,
                ticket = "t-" + UUID.randomUUID(),
                device = req.device,
            ).also { sessions += it }
        }
        reply(
            ex, 200,
            AuthResponse(
                sessionId = session.sessionId,
                connId = session.connId,
                masterSecret = Base64.getEncoder().encodeToString(secret),
                ticket = session.ticket,
                servers = synchronized(this) { servers },
                usedBytes = acc.usedBytes.toString(),
                trafficLimit = acc.trafficLimit.toString(),
                trafficHistory = acc.history,
                controlPlaneUrls = advertisedControlPlaneUrls,
            ),
        )
    }

    private fun catalog(ex: HttpExchange, token: String) {
        val acc = account(token) ?: return invalidToken(ex)
        val list = synchronized(this) { servers }
        if (acc.guest) return reply(ex, 200, CatalogResponse(servers = list, guest = true))
        reply(
            ex, 200,
            CatalogResponse(
                servers = list,
                guest = false,
                usedBytes = acc.usedBytes.toString(),
                trafficLimit = acc.trafficLimit.toString(),
                trafficHistory = acc.history,
                controlPlaneUrls = advertisedControlPlaneUrls,
            ),
        )
    }

    private fun login(ex: HttpExchange, req: LoginRequest) {
        val entry = synchronized(this) { passwords[req.email.orEmpty().trim().lowercase()] }
        if (entry == null || entry.first != req.password) {
            return reply(ex, 401, ErrorBody(error = "Invalid email or password"))
        }
        reply(ex, 200, LoginResponse(entry.second))
    }

    private fun inboxPoll(ex: HttpExchange, req: InboxPollRequest) {
        if (account(req.token) == null) return invalidToken(ex)
        val rows = synchronized(this) { inbox.filter { it.first == req.token }.map { it.second } }
        reply(ex, 200, InboxResponse(success = true, notifications = rows, unread = rows.count { !it.read }))
    }

    private fun inboxAck(ex: HttpExchange, req: InboxAckRequest) {
        if (account(req.token) == null) return invalidToken(ex)
        synchronized(this) {
            inbox.replaceAll { (token, row) ->
                token to if (token == req.token && row.id in req.ids) row.copy(read = true) else row
            }
        }
        reply(ex, 200, FeedbackResponse(success = true))
    }

    @Synchronized private fun account(token: String): Account? = tokens[token.trim()]

    private fun invalidToken(ex: HttpExchange) = reply(ex, 401, ErrorBody(error = "Invalid token"))

    /** `zerox-bootstrap-v1\n<ts>\n<sorted unique urls>` signed with the stub's private key. */
    private fun signedManifest(urls: List<String>): SignedManifest {
        val ts = System.currentTimeMillis() / 1000
        val canonical = urls.map { it.trim().trimEnd('/') }.distinct().sorted()
        val payload = "zerox-bootstrap-v1\n$ts\n${canonical.joinToString("\n")}".encodeToByteArray()
        val key = KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(hex(PRIVATE_KEY_PKCS8_HEX)))
        val sig = Signature.getInstance("Ed25519").run {
            initSign(key)
            update(payload)
            sign()
        }
        return SignedManifest(1, ts, urls, sig.joinToString("") { "%02x".format(it) })
    }

    private inline fun <reified T> reply(ex: HttpExchange, status: Int, body: T) {
        val bytes = json.encodeToString(body).encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private companion object {
        /** Private half of the bootstrap signing key; Config.BOOTSTRAP_PUBLIC_KEY_HEX is its public half. */
        const val PRIVATE_KEY_PKCS8_HEX =
            "302e020100300506032b657004220420f3f2a19fec8809fbd83d54c8eb00011bc9de8ae9958dc5231243c7ce37084be0"
    }
}
