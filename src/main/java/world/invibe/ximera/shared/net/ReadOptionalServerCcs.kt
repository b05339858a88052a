package world.invibe.ximera.shared.net

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readFully

import world.invibe.ximera.shared.viewmodel.ConnectionLog

/** Consume an optional TLS `ChangeCipherSpec` from the server (0x14). */
internal suspend fun readOptionalServerCcs(readChannel: ByteReadChannel): Boolean {
    val hdr = ByteArray(5)
    readChannel.readFully(hdr)
    // On a wrong type the header is already consumed, but the body is left unread in the channel.
    if (hdr[0].toInt() and 0xFF != 0x14) {
        ConnectionLog.w("Expected CCS (0x14) after ServerHello, got ${hdr[0].toInt() and 0xFF}")
        return false
    }
    // Only the length decides how much to discard, at most 65535 bytes. A zero length reads
    // nothing more.
    val len = ((hdr[3].toInt() and 0xFF) shl 8) or (hdr[4].toInt() and 0xFF)
    if (len > 0) {
        val skip = ByteArray(len)
        readChannel.readFully(skip)
    }
    return true
}
