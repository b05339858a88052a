/*
 * Registers this session's exported key material with the data-plane's REST API as an alternative
 * to the ticket-first handshake. registerForConnect only registers when there is no ticket, while
 * shouldRegisterAfterHandshakeReject lets callers fall back to registration after a ticket
 * handshake is rejected. register posts the session id, connId and three hex key fields as JSON.
 * It returns true on any 2xx, and false on any other status or any Exception, without rethrowing.
 */
package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * Регистрация DP-сессии через HTTP POST /sessions.
 *
 * Основной путь — ticket-first handshake. HTTP POST /sessions к DP используется
 * без ticket или после [StealthHandshake.isHandshakeRejected].
 */
object DataPlaneSessionRegistrar {

    /**
     * Unknown response fields are ignored; the same instance serializes request bodies through
     * content negotiation.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * One client is shared by all calls. HttpTimeout must be installed for the per-request timeout
     * block below to take effect.
     */
    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout)
    }

    /**
     * POST /sessions. Возвращает true если DP принял ключи (2xx).
     */
    suspend fun register(
        params: SessionParameters,
        crypto: CryptoManager,
        timeoutMs: Long = 12_000L
    ): Boolean {
        // Keys are exported fresh for each call and travel as hex strings.
        val keys = crypto.exportRegistrationKeys()
        val apiPort = params.server.resolvedApiPort()
        // Plain HTTP to the server address on its resolved API port.
        val url = "http://${params.server.address}:${apiPort}/sessions"
        return try {
            ConnectionLog.i("DP register POST $url connId=${params.connId} timeout=${timeoutMs}ms")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                // The ticket header is only added when non-blank, which in practice means the
                // fallback path after a rejected handshake.
                params.ticket?.takeIf { it.isNotBlank() }?.let { header("X-Session-Ticket", it) }
                timeout {
                    requestTimeoutMillis = timeoutMs
                    // Example: the default 12000 ms gives a 12 s request limit with 5 s connect
                    // and socket limits. With timeoutMs = 3000, all three are 3 s.
                    connectTimeoutMillis = timeoutMs.coerceAtMost(5_000L)
                    socketTimeoutMillis = timeoutMs.coerceAtMost(5_000L)
                }
                setBody(
                    RegisterSessionRequest(
                        sessionId = params.sessionId,
                        connId = params.connId,
                        keyLen = keys.keyLenHex,
                        keyData = keys.keyDataHex,
                        keyPad = keys.keyPadHex
                    )
                )
            }
            when {
                // Created is itself a 2xx, so isSuccess alone decides the outcome.
                response.status == HttpStatusCode.Created || response.status.isSuccess() -> {
                    ConnectionLog.i("DP register OK (${response.status.value})")
                    true
                }
                else -> {
                    // Only the first 120 characters of the error body are logged.
                    val body = response.bodyAsText()
                    ConnectionLog.w("DP register HTTP ${response.status.value}: ${body.take(120)}")
                    false
                }
            }
        } catch (e: Exception) {
            // Network errors and timeouts are logged and reported as false rather than thrown.
            ConnectionLog.w("DP register failed: ${e.message}")
            false
        }
    }

    /** Регистрация через DP REST нужна только без ticket. */
    fun shouldAttemptRegister(ticket: String?): Boolean = ticket.isNullOrBlank()

    /** После отклонения handshake с ticket — fallback на DP REST. */
    fun shouldRegisterAfterHandshakeReject(ticket: String?, error: Throwable): Boolean =
        !ticket.isNullOrBlank() && StealthHandshake.isHandshakeRejected(error)

    /** Регистрация на DP перед connect (только без ticket). */
    suspend fun registerForConnect(params: SessionParameters, crypto: CryptoManager): Boolean {
        // With a ticket present it returns false without any request, so false here does not by
        // itself mean the server rejected anything.
        if (!shouldAttemptRegister(params.ticket)) {
            ConnectionLog.i("DP register skipped — ticket-first handshake")
            return false
        }
        return register(params, crypto, 12_000L)
    }
}
