package world.invibe.ximera

import world.invibe.ximera.shared.net.ControlPlaneClient

/** Fetches TLS 1.3-capable whitelisted SNI domains from the control plane. */
internal suspend fun ControlPlaneClient.whitelistedTls13Domains(token: String): List<String> {
    // Entries without TLS 1.3 support are dropped, and the rest keep the control plane's order.
    return getWhitelistedSni(token).filter { it.supportsTls13 }.map { it.domain }
}
