/*
 * Holds one user feedback report for kotlinx.serialization; description and logs are required, and
 * every other field defaults to null.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackRequest(
    val description: String,
    val contact: String? = null,
    val logs: String,
    val platform: String? = null,
    val appVersion: String? = null,
    val hwid: String? = null,
    val token: String? = null,
    val sessionId: String? = null,
)
