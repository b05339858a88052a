package world.invibe.ximera.shared.net

import kotlinx.serialization.Serializable
import world.invibe.ximera.shared.protocol.ServerInfo

/** Persisted endpoint + catalog state. Serializable for on-device caching. */
@Serializable
data class EndpointSnapshot(
    /** Unix-seconds timestamp of this snapshot. */
    val ts: Long = 0,
    val controlPlaneUrls: List<String> = emptyList(),
    /**
     * Mapping of data-plane address → resolved absolute control-plane URL.
     * Consulted before the baked seed mapping by
     * [EndpointDirectory.controlPlaneUrlFor].
     */
    val serverControlPlaneUrls: Map<String, String> = emptyMap(),
    /** Last known server roster (data-plane candidates for read ops). */
    val catalog: List<ServerInfo> = emptyList(),
)
