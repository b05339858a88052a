/*
 * Splits plaintext into chunks, pads encrypted payloads with random bytes and frames them as TLS
 * application-data records, and can also emit a random-sized dummy record. recordBody pads through
 * padWirePayload and wirePadLen without exceeding the 16384-byte payload limit, and
 * buildTlsAppDataRecord then adds the five-byte header.
 */
package world.invibe.ximera.shared.protocol

import kotlin.random.Random

object TlsWire {
    const val MAX_L4_PLAINTEXT = 8192
    const val MAX_RECORD_PAYLOAD = 16384

    fun splitPlaintext(data: ByteArray, max: Int = MAX_L4_PLAINTEXT): List<ByteArray> {
        require(max > 0)
        if (data.size <= max) return listOf(data)
        // Ceiling division: 20000 bytes with max 8192 give three chunks of 8192, 8192 and 3616
        // bytes.
        val chunks = ArrayList<ByteArray>((data.size + max - 1) / max)
        var off = 0
        while (off < data.size) {
            val end = minOf(off + max, data.size)
            chunks.add(data.copyOfRange(off, end))
            off = end
        }
        return chunks
    }

    fun padWirePayload(payload: ByteArray, random: Random = Random.Default): ByteArray {
        val n = payload.size
        if (n >= MAX_RECORD_PAYLOAD) return payload
        val pad = wirePadLen(n, MAX_RECORD_PAYLOAD - n, random)
        if (pad <= 0) return payload
        return payload + random.nextBytes(pad)
    }

    fun recordBody(encrypted: ByteArray, random: Random = Random.Default): ByteArray? {
        if (encrypted.size > MAX_RECORD_PAYLOAD) return null
        // Payloads over the limit give null; if padding would exceed the limit, the unpadded bytes
        // are used.
        return padWirePayload(encrypted, random).takeIf { it.size <= MAX_RECORD_PAYLOAD } ?: encrypted
    }

    fun buildTlsAppDataRecord(payload: ByteArray): ByteArray {
        require(payload.size <= MAX_RECORD_PAYLOAD) {
            "TLS record payload ${payload.size} exceeds $MAX_RECORD_PAYLOAD"
        }
        val out = ByteArray(5 + payload.size)
        // Header: type 23, version bytes 3 3, then a two-byte big-endian length.
        out[0] = 23
        out[1] = 3
        out[2] = 3
        out[3] = (payload.size ushr 8).toByte()
        out[4] = payload.size.toByte()
        payload.copyInto(out, 5)
        return out
    }

    fun buildDummyFinishedRecord(random: Random = Random.Default): ByteArray =
        buildTlsAppDataRecord(random.nextBytes(random.nextInt(81) + 80))

    internal fun wirePadLen(n: Int, remaining: Int, random: Random = Random.Default): Int {
        if (remaining <= 0) return 0
        // From 1200 bytes up, add 0 to 64 bytes, capped by remaining.
        if (n >= 1200) {
            return random.nextInt(minOf(64, remaining) + 1)
        }
        val minU = n + 48
        // With n = 1000 and ample room, the padded total falls between 1048 and 1452, so the pad
        // is 48 to 452.
        val maxU = minOf(n + 640, 1452, n + remaining)
        // Reached only when remaining is 48 or less: n = 100 with remaining 30 gives minU 148 and
        // maxU 130, so the whole 30 is used.
        if (maxU <= minU) {
            return 48.coerceAtMost(remaining)
        }
        return random.nextInt(minU, maxU + 1) - n
    }
}
