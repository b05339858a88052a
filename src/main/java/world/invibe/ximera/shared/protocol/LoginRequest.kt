package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a request sends only its login kind's pair.
 */
@Serializable
data class LoginRequest(
    // Email + password login.
    val email: String? = null,
    val password: String? = null,
    // OAuth login: provider name and the authorization code.
    val provider: String? = null,
    val oauthCode: String? = null,
)
