/*
 * Serializable request holding a token, a device id and ids, which default to empty.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class InboxAckRequest(
    val token: String,
    val deviceId: String,
    val ids: List<Long> = emptyList(),
)
