/*
 * A serializable authentication payload that carries a token and optional device information.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(
    val token: String,
    val device: DeviceInfo? = null,
)
