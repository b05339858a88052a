package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a body missing any key still decodes; absent values read as null,
 * zero or empty lists.
 */
@Serializable
data class AuthResponse(
    val sessionId: String? = null,
    val connId: Int = 0,
    val masterSecret: String? = null,
    val ticket: String? = null,
    val servers: List<ServerInfo> = emptyList(),
    // Traffic counters are kept as strings and decoded through FlexibleLongStringSerializer.
    @Serializable(with = FlexibleLongStringSerializer::class)
    val usedBytes: String? = null,
    @Serializable(with = FlexibleLongStringSerializer::class)
    val trafficLimit: String? = null,
    val trafficHistory: List<TrafficHistoryDay> = emptyList(),
    // Alternate control-plane base URLs; empty when none are sent.
    val controlPlaneUrls: List<String> = emptyList(),
)
