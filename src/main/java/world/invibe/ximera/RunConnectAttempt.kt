/*
 * Starts one connection attempt and returns it paired with its running data-plane client. Stealth
 * attempts are handed whole to tryStealth, along with the shared parameter and SNI-pool refs. Any
 * other attempt builds a client for the attempt's server and starts it under a timeout. Either way
 * the caller receives a started client and becomes responsible for closing it.
 */
package world.invibe.ximera

import kotlinx.coroutines.withTimeout

import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.net.ConnectAttempt
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * Пытается подключиться по текущей попытке одним из транспортов.
 * При ошибке запуска закрывает клиент и пробрасывает исключение дальше.
 */
internal suspend fun runConnectAttempt(
    attempt: ConnectAttempt,
    actualParams: kotlin.jvm.internal.Ref.ObjectRef<SessionParameters>,
    cpSniPool: kotlin.jvm.internal.Ref.ObjectRef<List<String>>,
    userSniList: List<String>,
    sniRotationEnabled: Boolean,
    sniRotationServerAllowed: Boolean,
    crypto: CryptoManager,
    service: XimeraVpnService,
): Pair<ConnectAttempt, DataPlaneClient> {
    return if (attempt.useStealth) {
        // The Ref holders themselves are passed, not their current values, so tryStealth works on
        // the same holders the caller sees.
        tryStealth(
            actualParams = actualParams,
            cpSniPoolRef = cpSniPool,
            userSniList = userSniList,
            sniRotationEnabled = sniRotationEnabled,
            sniRotationServerAllowed = sniRotationServerAllowed,
            crypto = crypto,
            service = service,
            attempt = attempt,
        )
    } else {
        // Only the server changes; other parameters come from the shared ref, which this path
        // reads but never writes.
        val attemptParams = actualParams.element.copy(server = attempt.server)
        // The attempt is logged before the client is built, so a failed attempt still leaves its
        // description in ConnectionLog.
        ConnectionLog.i("Try: ${attempt.description}")
        val c = buildDpClient(crypto, service, attemptParams, false, "yandex.ru")
        try {
            // A start that throws, including a timeout after 15 s, closes the client before
            // rethrowing. Only a started client reaches the caller.
            withTimeout(15_000L) { c.start(suppressHandshakeFailureLogs = false) }
        } catch (e: Exception) {
            // Catching Exception also catches coroutine cancellation, since CancellationException
            // is an Exception. A cancelled caller therefore still gets the client closed before
            // the cancellation propagates.
            c.close()
            throw e
        }
        // The attempt is returned with its client, so the caller knows which attempt produced the
        // connection.
        attempt to c
    }
}
