/*
 * Serializable inbox entry; every field has a default, so kotlinx decoding accepts JSON missing
 * any key.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class InboxNotification(
    val id: Long = 0,
    val title: String = "",
    val body: String = "",
    val createdAt: String = "",
    val read: Boolean = false,
)
