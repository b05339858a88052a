/*
 * Serializable inbox reply with notifications and an unread count; every field has a default.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class InboxResponse(
    val success: Boolean = true,
    val notifications: List<InboxNotification> = emptyList(),
    val unread: Int = 0,
)
