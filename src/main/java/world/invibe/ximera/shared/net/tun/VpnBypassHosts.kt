/*
 * Gathers the distinct literal IPv4 addresses from the server, the relay, the extra hosts and the
 * control-plane URL hosts, kept in first-seen order. Hostnames, blanks and loopback addresses are
 * dropped.
 */
package world.invibe.ximera.shared.net.tun

/** Pure helpers for VPN bypass. */
object VpnBypassHosts {

    fun isIpv4(host: String): Boolean {
        val parts = host.split('.')
        if (parts.size != 4) return false
        return parts.all { part ->
            val n = part.toIntOrNull() ?: return false
            // Comparing the part with its toString rejects forms such as "010", "+1" or "-0", so
            // only plain decimal octets pass.
            n in 0..255 && part == n.toString()
        }
    }

    fun hostFromUrl(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return null
        val withoutScheme = trimmed.substringAfter("://", trimmed)
        val authority = withoutScheme.substringBefore('/').substringBefore('?')
        val host = when {
            authority.startsWith("[") -> authority.substringAfter('[').substringBefore(']')
            else -> authority.substringBefore(':')
        }
        return host.takeIf { it.isNotBlank() }
    }

    fun collectIpv4(
        controlPlaneUrls: List<String>,
        serverAddress: String,
        relayAddress: String?,
        extraHosts: List<String> = emptyList(),
    ): List<String> {
        val out = linkedSetOf<String>()
        fun add(host: String?) {
            val h = host?.trim()?.trim('[', ']') ?: return
            // Any 127.x loopback address is skipped even though it is valid IPv4.
            if (h.startsWith("127.")) return
            if (isIpv4(h)) out += h
        }
        add(serverAddress)
        add(relayAddress)
        extraHosts.forEach { add(it) }
        controlPlaneUrls.forEach { add(hostFromUrl(it)) }
        return out.toList()
    }
}
