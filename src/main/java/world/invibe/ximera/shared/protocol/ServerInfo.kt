package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable
import world.invibe.ximera.shared.Config

/**
 * Fields with defaults may be omitted from serialized input.
 */
@Serializable
data class ServerInfo(
    val address: String,
    val port: Int,
    val location: String,
    /** TCP signaling port; defaults to 443 when null. */
    val tcpPort: Int? = null,
    val currentLoad: Int = 0,
    /** Optional signaling relay used as the first hop instead of [address]. */
    val relayAddress: String? = null,
    /** TCP port on [relayAddress] (defaults to [resolvedTcpPort] when unset). */
    val relayTcpPort: Int? = null,
    /** Per-server control plane URL. */
    val controlPlaneUrl: String? = null,
    /** Alternate relay addresses for this server. */
    val extraRelays: List<String> = emptyList(),
) {
    /** Signaling port; 443 when [tcpPort] is unset. */
    fun resolvedTcpPort(): Int = tcpPort ?: 443

    /** API port = [port] + 1, or 8082 when [port] is not positive. */
    fun resolvedApiPort(): Int =
        if (port > 0) port + 1 else 8082

    /** Address used for the first signaling hop. */
    fun resolvedConnectAddress(): String =
        relayAddress?.takeIf { it.isNotBlank() } ?: address

    /** TCP port for [resolvedConnectAddress]. */
    fun resolvedConnectTcpPort(): Int =
        if (relayAddress.isNullOrBlank()) resolvedTcpPort()
        else relayTcpPort ?: resolvedTcpPort()

    /** True when a non-blank [relayAddress] is set. */
    fun hasRelay(): Boolean = !relayAddress.isNullOrBlank()

    /** Copy without the relay, so signaling goes straight to [address]. */
    fun forDirectConnect(): ServerInfo =
        copy(relayAddress = null, relayTcpPort = null)

    /**
     * With tcpPort unset and relayTcpPort 8443 this reads "<relay>:8443 → <address>:443".
     */
    fun connectEndpointLabel(): String =
        if (hasRelay()) "${resolvedConnectAddress()}:${resolvedConnectTcpPort()} → $address:${resolvedTcpPort()}"
        else "$address:${resolvedTcpPort()}"

    /**
     * Fills unset fields from [catalogEntry] when it describes the same [address],
     * then applies [withRelayFallback].
     */
    fun mergeFrom(catalogEntry: ServerInfo?): ServerInfo {
        if (catalogEntry == null) {
            return withRelayFallback()
        }
        // An entry for a different address is ignored entirely, not partly merged.
        if (catalogEntry.address != address) {
            return withRelayFallback()
        }
        // Catalog values win for tcpPort and the relay fields, and location unless blank; this
        // instance's own controlPlaneUrl and extraRelays win when set.
        return copy(
            location = catalogEntry.location.ifBlank { location },
            tcpPort = catalogEntry.tcpPort ?: tcpPort,
            relayAddress = catalogEntry.relayAddress ?: relayAddress,
            relayTcpPort = catalogEntry.relayTcpPort ?: relayTcpPort,
            controlPlaneUrl = controlPlaneUrl ?: catalogEntry.controlPlaneUrl,
            extraRelays = extraRelays.ifEmpty { catalogEntry.extraRelays },
        ).withRelayFallback()
    }

    /** Fills empty [extraRelays] and a missing relay from [Config]. */
    fun withRelayFallback(): ServerInfo {
        val relays = extraRelays.ifEmpty { Config.extraRelaysForServer(address) }
        // Returns this unchanged when the relay list is equal, avoiding a needless copy.
        val enriched = if (relays == extraRelays) this else copy(extraRelays = relays)
        // A relay already present, whether explicit or from the catalog, is never replaced by the
        // configured one.
        if (!enriched.relayAddress.isNullOrBlank()) return enriched
        val derived = Config.relayForServer(address) ?: return enriched
        // An existing relayTcpPort is kept. If neither source gives one, resolvedConnectTcpPort
        // falls back to resolvedTcpPort.
        return enriched.copy(
            relayAddress = derived,
            relayTcpPort = enriched.relayTcpPort ?: Config.relayTcpPortForServer(address),
        )
    }
}
