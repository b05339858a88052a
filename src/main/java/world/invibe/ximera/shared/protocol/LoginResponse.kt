/*
 * Serializable login reply that holds one token string and no other fields.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
)
