/*
 * Caches server ping results in memory and persists them as strings through the settings store,
 * keyed by the host and port actually pinged. Lookups check memory first, then parse the stored
 * string and keep the result in memory. Writes update both. Freshness depends on whether an entry
 * holds a ping or an offline result.
 */
package world.invibe.ximera.shared.net

import world.invibe.ximera.nowMillis
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.util.SettingsManager
import world.invibe.ximera.shared.util.settingsManager

class ServerPingCache(
    private val settings: SettingsManager,
    private val nowMs: () -> Long = { nowMillis },
) {
    private val memory = mutableMapOf<String, PingCacheEntry>()

    fun get(server: ServerInfo, relayEnabled: Boolean): PingCacheEntry? {
        val key = endpointKey(server, relayEnabled)
        // A memory hit skips the settings read, so later changes to the stored string are not seen
        // here.
        memory[key]?.let { return it }
        // An empty or malformed stored string yields null and leaves memory untouched.
        val parsed = parse(settings.getString(cacheKey(key), "")) ?: return null
        memory[key] = parsed
        return parsed
    }

    fun put(server: ServerInfo, pingMs: Long?, relayEnabled: Boolean) {
        val key = endpointKey(server, relayEnabled)
        // A null pingMs records an offline result, stamped with the injected clock.
        val entry = PingCacheEntry(pingMs, nowMs())
        memory[key] = entry
        settings.setString(cacheKey(key), serialize(entry))
    }

    fun isFresh(entry: PingCacheEntry): Boolean = isFresh(entry, nowMs())

    companion object {
        const val CONNECT_TIMEOUT_MS = 1000L
        const val MAX_CONCURRENT_PINGS = 6
        const val PERIODIC_INTERVAL_MS = 30_000L
        const val FRESH_ONLINE_TTL_MS = 90_000L
        const val FRESH_OFFLINE_TTL_MS = 15_000L

        val shared: ServerPingCache by lazy { ServerPingCache(settingsManager) }

        fun endpointKey(server: ServerInfo, relayEnabled: Boolean): String {
            // With relay on, a server that has a relay is keyed by its relay address, so each mode
            // gets its own entry.
            val (host, port) = pingTarget(server, relayEnabled)
            return "$host:$port"
        }

        fun pingTarget(server: ServerInfo, relayEnabled: Boolean): Pair<String, Int> =
            if (relayEnabled && server.hasRelay()) {
                server.resolvedConnectAddress() to server.resolvedConnectTcpPort()
            } else {
                server.address to server.resolvedTcpPort()
            }

        fun isFresh(entry: PingCacheEntry, nowMs: Long): Boolean {
            val age = nowMs - entry.measuredAtMs
            // A timestamp in the future counts as stale.
            if (age < 0L) return false
            // Example: an offline entry aged 20000 ms is stale (limit 15000), while an online one
            // stays fresh until 90000.
            val ttl = if (entry.pingMs != null) FRESH_ONLINE_TTL_MS else FRESH_OFFLINE_TTL_MS
            return age < ttl
        }

        private fun cacheKey(endpointKey: String) = "server_ping_$endpointKey"

        // Stored format: "<pingMs or ->|<measuredAtMs>"
        fun parse(raw: String): PingCacheEntry? {
            if (raw.isEmpty()) return null
            // With limit = 2, any further "|" stays in the timestamp part, which then fails
            // toLongOrNull.
            val parts = raw.split("|", limit = 2)
            if (parts.size != 2) return null
            val measuredAtMs = parts[1].toLongOrNull() ?: return null
            val pingMs = when (val token = parts[0]) {
                "-", "" -> null
                else -> token.toLongOrNull() ?: return null
            }
            if (pingMs != null && pingMs < 0L) return null
            return PingCacheEntry(pingMs, measuredAtMs)
        }

        fun serialize(entry: PingCacheEntry): String {
            val ping = entry.pingMs?.toString() ?: "-"
            return "$ping|${entry.measuredAtMs}"
        }
    }
}
