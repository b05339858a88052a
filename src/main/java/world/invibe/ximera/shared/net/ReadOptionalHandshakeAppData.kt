package world.invibe.ximera.shared.net

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readFully

/**
 * Best-effort: reads one optional application-data record (0x17) and returns its payload
 * if it decrypts, otherwise null.
 */
internal suspend fun readOptionalHandshakeAppData(
    readChannel: ByteReadChannel,
    client: DataPlaneClient,
): ByteArray? {
    // The five-byte header is consumed even when the type check fails. On a wrong type the body
    // stays unread in the channel.
    val hdr = ByteArray(5)
    readChannel.readFully(hdr)
    if (hdr[0].toInt() and 0xFF != 0x17) return null
    // Bytes 3-4 hold the big-endian body length, e.g. 0x01 0x02 gives 258. Bytes 1-2 are ignored.
    val len = ((hdr[3].toInt() and 0xFF) shl 8) or (hdr[4].toInt() and 0xFF)
    val payload = ByteArray(len)
    if (len > 0) {
        readChannel.readFully(payload)
    }
    return runCatching { client.crypto.decryptPacket(payload) }.getOrNull()?.let { payload }
}
