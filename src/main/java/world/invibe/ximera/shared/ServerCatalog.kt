/*
 * Merges a fetched server list with the embedded seeds, and fetched entries win by address.
 */
package world.invibe.ximera.shared

import world.invibe.ximera.shared.protocol.ServerInfo

/**
 * Example: fetched [A] and embedded [A2, B], where A2 has A's address, give [A, B], each passed
 * through withRelayFallback.
 */
object ServerCatalog {
    /** [fetched] first, then embedded servers whose address it does not list; relay fallbacks applied. */
    fun mergeWithEmbedded(fetched: List<ServerInfo>): List<ServerInfo> =
        (fetched + DeployServersGenerated.servers.filter { e -> fetched.none { it.address == e.address } })
            .map { it.withRelayFallback() }
}
