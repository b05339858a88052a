package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.PingCacheEntry
import world.invibe.ximera.shared.protocol.ServerInfo

fun hydrateServerPing(
    info: ServerInfo,
    previous: ServerWithPing?,
    cached: PingCacheEntry?,
): ServerWithPing {
    // A previous ping wins and the cached one is the fallback.
    val ping = previous?.ping ?: cached?.pingMs
    val hasPing = previous?.hasPingResult == true || cached != null
    // Known latency means ONLINE, a result without latency means OFFLINE, and no result yet means
    // PINGING.
    val status = when {
        ping != null -> ServerReachabilityStatus.ONLINE
        hasPing -> ServerReachabilityStatus.OFFLINE
        else -> ServerReachabilityStatus.PINGING
    }
    return ServerWithPing(
        info = info,
        ping = ping,
        status = status,
        hasPingResult = hasPing,
    )
}

fun shouldAttemptAutoConnect(
    pendingElevation: Boolean,
    autoConnect: Boolean,
    backgroundService: Boolean,
): Boolean = pendingElevation || autoConnect || backgroundService
