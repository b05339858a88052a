package world.invibe.ximera.shared.net

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.peek
import io.ktor.utils.io.readFully

import world.invibe.ximera.shared.viewmodel.ConnectionLog

/** Consume an optional TLS `ChangeCipherSpec` from the server (0x14). */
internal suspend fun readOptionalServerCcs(readChannel: ByteReadChannel): Boolean {
    // The type is only peeked, so a record of another type is left whole in the channel.
    val type = readChannel.peek(1)?.get(0)?.toInt()?.and(0xFF)
    if (type != null && type != 0x14) {
        ConnectionLog.w("Expected CCS (0x14) after ServerHello, got $type")
        return false
    }
    val hdr = ByteArray(5)
    readChannel.readFully(hdr)
    // Only the length decides how much to discard, at most 65535 bytes. A zero length reads
    // nothing more.
    val len = ((hdr[3].toInt() and 0xFF) shl 8) or (hdr[4].toInt() and 0xFF)
    if (len > 0) {
        val skip = ByteArray(len)
        readChannel.readFully(skip)
    }
    return true
}
