/*
 * Serializable payload identifying a session and connection, carrying its key fields as strings.
 */
package world.invibe.ximera.shared.net

import kotlinx.serialization.Serializable

@Serializable
internal data class RegisterSessionRequest(
    val sessionId: String,
    val connId: Int,
    val keyLen: String,
    val keyData: String,
    val keyPad: String,
)
