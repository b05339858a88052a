package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/** Server catalog response, shared by client and server. */
@Serializable
data class CatalogResponse(
    val servers: List<ServerInfo> = emptyList(),
    /** Whether the catalog was requested as a guest. */
    val guest: Boolean = false,
    /** Traffic used, in bytes, as a decimal string. */
    @Serializable(with = FlexibleLongStringSerializer::class) val usedBytes: String? = null,
    /** Traffic limit, in bytes, as a decimal string. */
    @Serializable(with = FlexibleLongStringSerializer::class) val trafficLimit: String? = null,
    /** Per-day traffic usage. */
    val trafficHistory: List<TrafficHistoryDay> = emptyList(),
    /** Extra control-plane origins for server-list fallback. */
    val controlPlaneUrls: List<String> = emptyList(),
)
