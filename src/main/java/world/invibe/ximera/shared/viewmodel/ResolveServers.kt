/*
 * Launches one async location lookup per server in the receiver scope, then awaits all.
 */
package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import world.invibe.ximera.shared.protocol.ServerInfo

/** Resolves locations for multiple servers concurrently, returning enriched copies. */
internal suspend fun CoroutineScope.resolveServers(servers: List<ServerInfo>): List<ServerInfo> {
    val deferred = servers.map { server ->
        async { resolveServerLocation(server) }
    }
    // Results keep input order; one failed lookup makes awaitAll throw.
    return deferred.awaitAll()
}
