/*
 * Runs one connection attempt and returns it paired with a started data-plane client. Stealth
 * attempts are handed whole to tryStealth. Plain attempts get a copy of the session parameters
 * aimed at the attempt's server and a client built with fixed arguments. That client must start
 * within the time limit, otherwise it is closed and the failure propagates to the caller.
 */
package world.invibe.ximera.shared

import kotlinx.coroutines.withTimeout
import world.invibe.ximera.shared.XimeraClient.Companion.buildDpClient
import world.invibe.ximera.shared.XimeraClient.Companion.tryStealth
import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.net.ConnectAttempt
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * Connects one attempt: stealth attempts go through the stealth path, plain ones build a
 * data-plane client and must start within 10 seconds, otherwise the client is closed and
 * the error is rethrown.
 */
internal suspend fun connectAttempt(
    attempt: ConnectAttempt,
    params: SessionParameters,
    cpSniPool: List<String>,
    userSniList: List<String>,
    sniOn: Boolean,
    sendTicket: Boolean,
    cryptoManager: CryptoManager,
    client: XimeraClient,
): Pair<ConnectAttempt, DataPlaneClient> {
    // Stealth attempts return here and skip the plain build and timeout below.
    if (attempt.useStealth) {
        return tryStealth(
            params, cpSniPool, userSniList, sniOn,
            sendTicket, cryptoManager, client, attempt,
        )
    }
    // Only the server changes; the other session parameters carry over.
    val attemptParams = params.copy(server = attempt.server)
    ConnectionLog.i("Try: ${attempt.description}")
    // The boolean and host-name arguments are passed positionally, and their meaning is set by
    // buildDpClient.
    val plainClient = buildDpClient(
        cryptoManager, client, attemptParams,
        false,
        "yandex.ru",
    )
    try {
        // 10_000 ms; on expiry TimeoutCancellationException reaches the catch below.
        withTimeout(10_000) {
            startAttemptClient(plainClient)
        }
    } catch (e: Exception) {
        // Close before rethrowing so a failed or timed-out client is not leaked.
        plainClient.close()
        throw e
    }
    // Reached only when start() finished in time; from here the started client belongs to the
    // caller.
    return attempt to plainClient
}
