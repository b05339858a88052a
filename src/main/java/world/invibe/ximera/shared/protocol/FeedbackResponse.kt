/*
 * Holds the feedback reply; omitted fields decode as success true, with reportId and message null.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackResponse(
    val success: Boolean = true,
    val reportId: String? = null,
    val message: String? = null,
)
