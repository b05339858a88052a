package world.invibe.ximera.shared.net

import kotlinx.coroutines.withTimeoutOrNull
import world.invibe.ximera.shared.Config
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * Stealth SNI selection: picks the TLS server name used for a connection attempt.
 */
object StealthSni {

    /** Default mux/steal pins used when the server has no relay-specific SNI domains. */
    val SAFE_MUX_PINS = listOf(
        "yandex.ru", "ya.ru", "yastatic.net",
        "vk.com", "vk.ru", "vk-portal.ru",
        "mail.ru", "ok.ru",
        "sberbank.ru", "tbank.ru", "tinkoff.ru",
        "gosuslugi.ru", "nalog.ru",
        "avito.ru", "mos.ru", "rambler.ru", "spb.ru", "pfrf.ru",
    )

    /**
     * Retry preference order; a domain here is used only if it is in the server's current pins and
     * isn't the rejected one.
     */
    private val RETRY_PREF = listOf("yandex.ru", "ok.ru", "nalog.ru", "vk.ru")

    /**
     * A relay server with an empty configured list falls back to SAFE_MUX_PINS, like any server
     * without a relay.
     */
    fun pinsFor(server: ServerInfo): List<String> {
        if (server.hasRelay()) {
            val d = Config.relaySniDomainsForServer(server.address)
            if (d.isNotEmpty()) return d
        }
        return SAFE_MUX_PINS
    }

    /**
     * Case-insensitive. With the default pins and failed "yandex.ru" this returns "ok.ru"; if
     * failed is the only pin, it is returned again.
     */
    fun pinAfterReject(server: ServerInfo, failed: String): String {
        val pins = pinsFor(server)
        val pool = pins.filter { !it.equals(failed, ignoreCase = true) }
        return RETRY_PREF.firstOrNull { dom -> pool.any { it.equals(dom, ignoreCase = true) } }
            ?: pool.firstOrNull()
            ?: pins.firstOrNull()
            ?: "yandex.ru"
    }

    /** Whether the CP SNI pool should be fetched before connecting; currently never. */
    fun needsCpPool(server: ServerInfo, masqueradeEnabled: Boolean = true): Boolean = false

    /** Fetches the CP SNI pool with a 1.5 s timeout; empty when skipped, timed out or failed. */
    suspend fun loadCpPoolOrEmpty(
        server: ServerInfo,
        masqueradeEnabled: Boolean,
        fetch: suspend () -> List<String>,
    ): List<String> {
        if (!needsCpPool(server, masqueradeEnabled)) {
            if (masqueradeEnabled && server.hasRelay()) {
                ConnectionLog.i("SNI pool: on-device relay pins, skip CP /whitelisted-sni")
            }
            return emptyList()
        }
        return try {
            // A timeout after 1500 ms gives null; that and any thrown exception both become an
            // empty pool.
            withTimeoutOrNull(1500) { fetch() } ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    data class Pick(val hostname: String, val masquerade: Boolean)

    fun pickForAttempt(
        server: ServerInfo,
        cpSniPool: List<String>,
        userSniList: List<String> = emptyList(),
        masqueradeEnabled: Boolean = true,
        excludeHostnames: Set<String> = emptySet(),
    ): Pick {
        val defaults = pinsFor(server)
        if (defaults.isEmpty()) {
            ConnectionLog.w("No SNI mux pins for ${server.address}")
            return Pick("yandex.ru", false)
        }
        if (!masqueradeEnabled) {
            // Without masquerade, user and CP lists are ignored and the pick reports masquerade
            // false.
            return Pick(pickFrom(defaults, excludeHostnames, defaults, defaults), false)
        }
        /**
         * User entries come first; blanks are dropped, and distinct() removes only exact
         * duplicates.
         */
        val pool = (userSniList + cpSniPool).filter { it.isNotBlank() }.distinct()
        val pinned = if (pool.isNotEmpty()) {
            // The pool only narrows the pins, so a pool domain that isn't a pin is never picked.
            defaults.filter { pool.any { d -> d.equals(it, ignoreCase = true) } }
        } else {
            defaults
        }
        val candidates = pinned.ifEmpty { defaults }
        return Pick(pickFrom(defaults, excludeHostnames, candidates, defaults), true)
    }

    private fun remaining(excludeHostnames: Set<String>, candidates: List<String>) =
        candidates.filter { d -> excludeHostnames.none { it.equals(d, true) } }

    private fun pickFrom(
        defaults: List<String>,
        excludeHostnames: Set<String>,
        candidates: List<String>,
        fallback: List<String>,
    ): String {
        // Tries non-excluded candidates, then non-excluded defaults; if every host is excluded, an
        // excluded one is reused rather than failing.
        return remaining(excludeHostnames, candidates).randomOrNull()
            ?: remaining(excludeHostnames, fallback).randomOrNull()
            ?: (if (fallback.isNotEmpty()) fallback else candidates).random()
    }
}
