/*
 * Serializable presence message that pairs a token with a device id and adds optional session,
 * connection and server details.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PresenceRequest(
    val token: String,
    val deviceId: String,
    val sessionId: String? = null,
    val connId: Int? = null,
    val serverAddress: String? = null,
    val serverLocation: String? = null,
)
