/*
 * Recognizes a session kicked for the connection limit, either as a frame on a reserved connection
 * id or as a transport reason string, and supplies the matching user message in Russian or
 * English.
 */
package world.invibe.ximera.shared.protocol

object SessionControl {
    const val CONN_KICK = Int.MAX_VALUE - 1
    const val REASON_CONNECTION_LIMIT = "connection_limit"
    const val TRANSPORT_CONNECTION_LIMIT = "session_kick:$REASON_CONNECTION_LIMIT"

    /**
     * Both conditions must hold: the id must be the reserved one and the payload, decoded as
     * UTF-8, must equal the bare reason exactly.
     */
    fun isKickFrame(
        connId: Int,
        payload: ByteArray,
    ): Boolean =
        connId == CONN_KICK && payload.decodeToString() == REASON_CONNECTION_LIMIT

    fun isConnectionLimitTransport(reason: String): Boolean =
        reason.contains(TRANSPORT_CONNECTION_LIMIT) || reason.contains(REASON_CONNECTION_LIMIT)

    fun userMessage(isRu: Boolean): String =
        if (isRu) {
            "Превышен лимит одновременных подключений. Отключено самое старое устройство."
        } else {
            "Simultaneous connection limit exceeded. The oldest session was disconnected."
        }
}
