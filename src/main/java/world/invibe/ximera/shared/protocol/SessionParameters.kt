/*
 * Bundles the session and connection ids, master secret, optional ticket, current server and
 * alternative servers.
 */
package world.invibe.ximera.shared.protocol

data class SessionParameters(
    val sessionId: String,
    val connId: Int,
    val masterSecret: ByteArray,
    val ticket: String? = null,
    val server: ServerInfo,
    val availableServers: List<ServerInfo> = emptyList(),
)
