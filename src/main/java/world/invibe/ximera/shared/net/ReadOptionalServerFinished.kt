/*
 * Reads one record header, requires type 0x17, and skips its body without decrypting it. On a type
 * mismatch the five header bytes are already consumed while the body stays in the channel.
 */
package world.invibe.ximera.shared.net

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readFully

import world.invibe.ximera.shared.viewmodel.ConnectionLog

/** Consume a dummy server `Finished` record (0x17). */
internal suspend fun readOptionalServerFinished(readChannel: ByteReadChannel): Boolean {
    val hdr = ByteArray(5)
    readChannel.readFully(hdr)
    if (hdr[0].toInt() and 0xFF != 0x17) {
        ConnectionLog.w("Expected dummy Finished (0x17), got ${hdr[0].toInt() and 0xFF}")
        return false
    }
    // Big-endian length from bytes 3 and 4, so 0x01,0x02 gives 258.
    val len = ((hdr[3].toInt() and 0xFF) shl 8) or (hdr[4].toInt() and 0xFF)
    if (len > 0) {
        val skip = ByteArray(len)
        readChannel.readFully(skip)
    }
    return true
}
