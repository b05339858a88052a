/*
 * Reads one record and returns its body, accepting only the handshake type 0x16. Alerts (0x15),
 * application data (0x17) and every other type end in an exception whose message names the type
 * with a hint.
 */
package world.invibe.ximera.shared.net

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readFully

internal suspend fun readRecordPayload(readChannel: ByteReadChannel): ByteArray {
    val header = ByteArray(5)
    readChannel.readFully(header)
    val type = header[0].toInt() and 0xFF
    if (type != 0x16) {
        val hint = when (type) {
            0x15 -> "TLS alert (server rejected handshake \u2014 session may be missing or ticket invalid)"
            0x17 -> "TLS application data (unexpected before ServerHello)"
            else -> "unexpected record type"
        }
        throw Exception("Invalid server handshake response record type: $type ($hint)")
    }
    // Bytes 3 and 4 form a big-endian length from 0 to 65535, so 0x00,0x40 reads 64 bytes.
    val len = ((header[3].toInt() and 0xFF) shl 8) or (header[4].toInt() and 0xFF)
    val payload = ByteArray(len)
    readChannel.readFully(payload)
    return payload
}
