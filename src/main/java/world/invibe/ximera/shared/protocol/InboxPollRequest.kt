/*
 * Serializable poll request: token and deviceId are required when decoding, while both push fields
 * may be omitted and default to null.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class InboxPollRequest(
    val token: String,
    val deviceId: String,
    val pushToken: String? = null,
    val pushPlatform: String? = null,
)
