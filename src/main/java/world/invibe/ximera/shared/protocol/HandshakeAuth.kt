/*
 * Builds the byte identities and frames that carry pre-shared-key handshake data: a fixed 32-byte
 * bind identity holding a connection id and MAC, or a version-tagged UTF-8 ticket identity.
 * Tickets can also be sent as length-prefixed frames, optionally wrapped in a TLS application-data
 * record.
 */
package world.invibe.ximera.shared.protocol

object HandshakeAuth {
    const val PSK_BIND_VERSION: Byte = 1
    const val PSK_TICKET_VERSION: Byte = 2
    const val PSK_BIND_MAC_LEN = 16
    const val PSK_BIND_PAD_LEN = 11
    const val PSK_BIND_IDENTITY_LEN = 32

    val BIND_LABEL = "ximera-psk-v1".encodeToByteArray()

    // Label followed by the big-endian connection id.
    fun bindMacInput(connId: Int): ByteArray =
        BIND_LABEL + byteArrayOf(
            (connId shr 24).toByte(),
            (connId shr 16).toByte(),
            (connId shr 8).toByte(),
            connId.toByte(),
        )

    /**
     * Layout is the version byte, connId big-endian in bytes 1–4, the first 16 MAC bytes at 5–20
     * and the first 11 pad bytes at 21–31, filling exactly 32 bytes, so longer inputs are
     * truncated.
     */
    fun encodeBindIdentity(connId: Int, mac: ByteArray, pad: ByteArray): ByteArray {
        require(mac.size >= PSK_BIND_MAC_LEN)
        require(pad.size >= PSK_BIND_PAD_LEN)
        val out = ByteArray(PSK_BIND_IDENTITY_LEN)
        out[0] = PSK_BIND_VERSION
        out[1] = (connId ushr 24).toByte()
        out[2] = (connId ushr 16).toByte()
        out[3] = (connId ushr 8).toByte()
        out[4] = connId.toByte()
        mac.copyInto(out, 5, 0, PSK_BIND_MAC_LEN)
        pad.copyInto(out, 5 + PSK_BIND_MAC_LEN, 0, PSK_BIND_PAD_LEN)
        return out
    }

    fun encodeTicketIdentity(ticket: String): ByteArray {
        val utf8 = ticket.encodeToByteArray()
        return byteArrayOf(PSK_TICKET_VERSION) + utf8
    }

    fun identityForHandshake(
        connId: Int,
        mac: ByteArray,
        pad: ByteArray,
        ticket: String,
    ): ByteArray = encodeBindIdentity(connId, mac, pad)

    fun encodeTicketFrame(ticket: String): ByteArray {
        val utf8 = ticket.encodeToByteArray()
        // The two-byte big-endian length caps tickets at 0x1FFF (8191) bytes, and a 300-byte
        // ticket gets the header 0x01 0x2C.
        require(utf8.isNotEmpty() && utf8.size <= 0x1FFF) { "Ticket too large for data-plane handshake" }
        val hdr = byteArrayOf(
            (utf8.size ushr 8).toByte(),
            utf8.size.toByte(),
        )
        return hdr + utf8
    }

    fun wrapTicketEarlyData(ticket: String): ByteArray {
        val frame = encodeTicketFrame(ticket)
        require(frame.size <= TlsWire.MAX_RECORD_PAYLOAD) { "Ticket too large for TLS record" }
        return TlsWire.buildTlsAppDataRecord(frame)
    }
}
