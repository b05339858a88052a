package world.invibe.ximera

import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.net.ConnectAttempt
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.protocol.SessionParameters

/**
 * Пробует один вариант stealth-попытки с SNI, которого нет среди уже опробованных [triedSnis].
 * Возвращает попытку вместе с полученным клиентом.
 */
internal suspend fun tryStealthAttempt(
    triedSnis: Set<String>,
    attempt: ConnectAttempt,
    cpSniPoolRef: kotlin.jvm.internal.Ref.ObjectRef<List<String>>,
    userSniList: List<String>,
    sniRotationEnabled: Boolean,
    sniRotationLastWorking: kotlin.jvm.internal.Ref.ObjectRef<String>,
    sniRotationServerAllowed: Boolean,
    attemptParams: SessionParameters,
    actualParamsForHost: kotlin.jvm.internal.Ref.ObjectRef<SessionParameters>,
    crypto: CryptoManager,
    service: XimeraVpnService,
): Pair<ConnectAttempt, DataPlaneClient> = attempt to tryStealthOneShot(
    attempt, cpSniPoolRef, userSniList, sniRotationEnabled, sniRotationLastWorking,
    sniRotationServerAllowed, attemptParams, actualParamsForHost, crypto, service, triedSnis
)
