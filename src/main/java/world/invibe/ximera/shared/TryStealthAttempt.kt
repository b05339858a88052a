package world.invibe.ximera.shared

import kotlin.jvm.internal.Ref
import world.invibe.ximera.shared.XimeraClient.Companion.tryStealthOneShot
import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.net.ConnectAttempt
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.protocol.SessionParameters

/**
 * Runs a single stealth attempt and pairs the attempt with the resulting client.
 */
internal suspend fun tryStealthAttempt(
    exclude: Set<String>,
    attempt: ConnectAttempt,
    cpSniPool: List<String>,
    userSniList: List<String>,
    sniOn: Boolean,
    lastSni: Ref.ObjectRef<String?>,
    sendTicket: Boolean,
    attemptParams: SessionParameters,
    params: SessionParameters,
    cryptoManager: CryptoManager,
    client: XimeraClient,
): Pair<ConnectAttempt, DataPlaneClient> =
    attempt to tryStealthOneShot(
        attempt, cpSniPool, userSniList, sniOn, lastSni,
        sendTicket, attemptParams, params, cryptoManager, client, exclude,
    )
