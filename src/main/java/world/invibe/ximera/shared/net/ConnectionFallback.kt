/*
 * Turns a primary server and a list of known servers into an ordered list of connection attempts.
 * catalogForPreferred orders the server list around the primary. buildAttempts gives the primary's
 * attempts first and then attempts for the other catalog hosts: stealth attempts when relaying is
 * on, and plain UDP otherwise. Attempts are deduplicated by route, so the first attempt added for
 * a route keeps its place. Relay hops come from each server's extraRelays together with
 * Config.extraRelaysForServer.
 */
package world.invibe.ximera.shared.net

import world.invibe.ximera.shared.Config
import world.invibe.ximera.shared.protocol.ServerInfo

/**
 * Ordered connection attempts with fallbacks:
 * - Relay stealth first when relaying is enabled and a relay is known
 * - Direct stealth to the server itself
 * - Direct UDP when relaying is not enabled
 */
object ConnectionFallback {

    fun catalogForPreferred(
        preferred: String?,
        primary: ServerInfo,
        available: List<ServerInfo>,
    ): List<ServerInfo> {
        val preferredServer = primary.withRelayFallback()
        // An empty available list falls back to the primary alone. Every entry passes through
        // withRelayFallback, so the address and relay checks below compare that form of each
        // server.
        val all = (available.ifEmpty { listOf(preferredServer) }).map { it.withRelayFallback() }
        // Only whether preferred is null or blank matters; its text is never compared with
        // anything.
        if (preferred.isNullOrBlank()) return all

        // Primary with a relay: only catalog entries at the primary's address.
        if (preferredServer.hasRelay()) {
            // If no catalog entry shares the primary's address, the primary alone is returned.
            return all.filter { it.address == preferredServer.address }.ifEmpty { listOf(preferredServer) }
        }

        val rest = all.filter { it.address != preferredServer.address }
        // Relay-capable servers before the ones without a relay.
        val others = rest.filter { it.hasRelay() } + rest.filter { !it.hasRelay() }
        // The primary is added at the front even when it was missing from available. For example,
        // primary P with catalog [B, C(relay)] yields [P, C, B].
        return listOf(preferredServer) + others
    }

    fun buildAttempts(
        primary: ServerInfo,
        catalog: List<ServerInfo>,
        useRelay: Boolean,
    ): List<ConnectAttempt> {
        val out = mutableListOf<ConnectAttempt>()
        val seen = mutableSetOf<String>()
        val homePrimary = primary.withRelayFallback()
        // Holds every non-blank relay address and extra hop of the primary and the catalog.
        // Catalog hosts whose address appears here are not tried as alternatives below.
        val relayHopAddrs: Set<String> = buildSet {
            fun addHop(value: String?) {
                val v = value?.takeIf { it.isNotBlank() } ?: return
                add(v)
            }
            addHop(homePrimary.relayAddress)
            for (hop in relayHopsFor(homePrimary)) addHop(hop)
            for (srv in catalog) {
                addHop(srv.relayAddress)
                for (hop in relayHopsFor(srv)) addHop(hop)
            }
        }

        fun add(server: ServerInfo, stealth: Boolean, reason: String) {
            // The key includes the resolved connect endpoint. The same server reached through two
            // different relays therefore gives two attempts, while a repeated route is dropped.
            val key = "${server.address}:${server.port}:$stealth:${server.resolvedConnectAddress()}:${server.resolvedConnectTcpPort()}"
            if (!seen.add(key)) return
            out.add(ConnectAttempt(server = server, useStealth = stealth, description = reason))
        }

        /** Stealth via the server's relay, then via each extra relay hop on port 443. */
        fun addRelayStealth(server: ServerInfo, prefix: String = "") {
            val home = server.forDirectConnect()
            val withRelay = server.withRelayFallback()
            val tag = if (prefix.isBlank()) "" else "$prefix "
            // Skipped when the resolved endpoint is the host itself, because addDirectStealth
            // covers that route.
            if (withRelay.hasRelay() && withRelay.resolvedConnectAddress() != home.address) {
                add(withRelay, stealth = true, reason = "${tag}stealth ${withRelay.connectEndpointLabel()}")
            }
            for (hop in relayHopsFor(server)) {
                val hopAddr = hop.trim()
                // Hops that match the relay already tried, or the host's own address, would repeat
                // an existing route and are skipped.
                if (hopAddr == withRelay.resolvedConnectAddress() || hopAddr == home.address) continue
                val relayServer = server.copy(relayAddress = hopAddr, relayTcpPort = 443)
                add(
                    relayServer,
                    stealth = true,
                    reason = "${tag}stealth ${relayServer.connectEndpointLabel()}",
                )
            }
        }

        /** Plain UDP attempt to the host's own address and port. */
        fun addUdp(server: ServerInfo, prefix: String = "") {
            val home = server.forDirectConnect()
            val tag = if (prefix.isBlank()) "" else "$prefix "
            add(home, stealth = false, reason = "${tag}UDP ${home.address}:${home.port}")
        }

        fun addDirectStealth(server: ServerInfo, prefix: String = "") {
            val home = server.forDirectConnect()
            val tag = if (prefix.isBlank()) "" else "$prefix "
            add(home, stealth = true, reason = "${tag}stealth ${home.connectEndpointLabel()}")
        }

        fun addForServer(server: ServerInfo, prefix: String = "") {
            val srv = server.withRelayFallback()
            when {
                // Both relay branches add the relay stealth attempts before the direct stealth
                // attempt, so relays are tried before the host itself.
                useRelay && srv.hasRelay() && srv.resolvedConnectAddress() != srv.forDirectConnect().address -> {
                    // Relay-fronted host: stealth attempts only.
                    addRelayStealth(srv, prefix)
                    addDirectStealth(srv, prefix)
                }
                useRelay -> {
                    addRelayStealth(srv, prefix)
                    addDirectStealth(srv, prefix)
                }
                else -> addUdp(srv, prefix)
            }
        }

        // The primary goes first, so its attempts lead the list and win any duplicate key.
        addForServer(homePrimary, prefix = "")

        // Skip the primary and hosts that already serve as relay hops.
        for (server in catalog) {
            // This compares against primary.address as passed in, not against the
            // withRelayFallback copy.
            if (server.address == primary.address) continue
            if (server.address in relayHopAddrs) continue
            addForServer(server, prefix = "alt")
        }
        return out
    }

    private fun relayHopsFor(server: ServerInfo): List<String> {
        // Per-server extras come before configured ones. Entries are trimmed, blanks are dropped,
        // and duplicates keep their first position.
        return (server.extraRelays + Config.extraRelaysForServer(server.address))
            .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .distinct()
    }
}
