/*
 * Builds a TLS 1.3 style ClientHello handshake message that offers a pre-shared key identity, can
 * carry a connection id inside its session id, and can announce early data. build draws every
 * random part from the one Random it is given, so a seeded Random gives repeatable output.
 * distinctGrease picks values for the cipher list, a grease extension, supported versions and
 * supported groups, and hasGrease scans bytes for any value in the same table. Lengths are written
 * big-endian by u16, and ext frames each extension.
 */
package world.invibe.ximera.shared.protocol

import kotlin.random.Random

object TlsClientHello {
    /**
     * The handshake bytes, the exact 32-byte session id placed in them, and whether the early-data
     * extension was added.
     */
    data class Built(val record: ByteArray, val sessionId: ByteArray, val hasEarlyData: Boolean)

    private val greaseValues = intArrayOf()

    fun build(
        sni: String,
        pskIdentity: ByteArray,
        withEarlyData: Boolean,
        random: Random = Random.Default,
        embedConnId: Int? = null,
    ): Built {
        // The connection id, if given, is carried in the first four bytes of the session id.
        val sessionId = random.nextBytes(32)
        /**
         * Big-endian: connection id 0x01020304 gives bytes 01 02 03 04, and the other 28 bytes
         * stay random.
         */
        if (embedConnId != null) {
            sessionId[0] = (embedConnId ushr 24).toByte()
            sessionId[1] = (embedConnId ushr 16).toByte()
            sessionId[2] = (embedConnId ushr 8).toByte()
            sessionId[3] = embedConnId.toByte()
        }

        /**
         * All three come from a single shuffle, so they differ whenever the table holds at least
         * three distinct values.
         */
        val grease = distinctGrease(3, random)
        val greaseCipher = grease[0]
        val greaseNamed = grease[1]
        val greaseGroup = grease[2]

        val cipherSuites = u16(greaseCipher) + byteArrayOf()
        val cipherSuitesList = u16(cipherSuites.size) + cipherSuites

        val sniNameBytes = sni.encodeToByteArray()
        val sniExt = u16(sniNameBytes.size + 3) + byteArrayOf() +
            u16(sniNameBytes.size) + sniNameBytes

        /**
         * Four bytes for two groups: a grease group, then the same group that the key share uses.
         */
        val supportedGroups = u16(4) + u16(greaseGroup) + u16(0x001d)
        val keyShareKey = random.nextBytes(32)
        /**
         * Group, key length 32, then 32 random key bytes, making a 36-byte entry.
         */
        val keyShareEntry = u16(0x001d) + u16(32) + keyShareKey
        val keyShare = u16(keyShareEntry.size) + keyShareEntry
        val alpn = u16(3) + byteArrayOf()
        val supportedVersions = byteArrayOf() + u16(greaseNamed) + byteArrayOf()

        /**
         * The binder is 32 random bytes, sent after a one-byte length.
         */
        val binder = random.nextBytes(32)
        val pskIdentityLen = u16(pskIdentity.size) + pskIdentity + byteArrayOf()
        val pskBinders = byteArrayOf(binder.size.toByte()) + binder
        val pskExt = u16(pskIdentityLen.size) + pskIdentityLen +
            u16(pskBinders.size) + pskBinders

        val extGrease = ext(greaseNamed, byteArrayOf(0))
        val extSni = ext(0, sniExt)
        val extSupportedGroups = ext(10, supportedGroups)
        val extKeyShare = ext(51, keyShare)
        val extAlpn = ext(16, alpn)
        val extSigAlgs = ext(13, u16(6) + byteArrayOf())
        val extPskModes = ext(45, byteArrayOf(1, 1))
        val extSupportedVersions = ext(43, supportedVersions)
        val extPsk = ext(41, pskExt)

        /**
         * The pre-shared key extension is added last, after the optional early-data extension,
         * because TLS 1.3 requires pre_shared_key to be the final extension.
         */
        val exts = ArrayList<ByteArray>(12)
        exts.add(extGrease)
        exts.add(extSni)
        exts.add(extSupportedGroups)
        exts.add(extKeyShare)
        exts.add(extAlpn)
        exts.add(extSigAlgs)
        exts.add(extPskModes)
        exts.add(extSupportedVersions)
        if (withEarlyData) {
            exts.add(ext(42, byteArrayOf()))
        }
        exts.add(extPsk)
        /**
         * The list always holds at least nine entries, so reduce never meets an empty list.
         */
        val allExts = exts.reduce { acc, bytes -> acc + bytes }

        val clientHelloBody =
            byteArrayOf() +
            random.nextBytes(32) +
            byteArrayOf() +
            sessionId +
            cipherSuitesList +
            byteArrayOf() +
            u16(allExts.size) +
            allExts

        /**
         * Handshake type 1, then a 24-bit big-endian body length; a 300-byte body gives 01 00 01
         * 2C.
         */
        val handshake = byteArrayOf(
            0x01,
            (clientHelloBody.size ushr 16).toByte(),
            (clientHelloBody.size ushr 8).toByte(),
            clientHelloBody.size.toByte(),
        ) + clientHelloBody

        return Built(byteArrayOf() + handshake, sessionId, withEarlyData)
    }

    /**
     * Tests each adjacent byte pair against every table value in big-endian order and returns on
     * the first match; an empty record or table gives false.
     */
    fun hasGrease(record: ByteArray): Boolean {
        for (g in greaseValues) {
            val hi = (g ushr 8).toByte()
            val lo = g.toByte()
            for (i in record.indices) {
                if (i + 1 < record.size && record[i] == hi && record[i + 1] == lo) return true
            }
        }
        return false
    }

    /**
     * Fisher-Yates shuffle of a copy, then the first n entries; if the table has fewer than n,
     * copyOf fills the rest with zeros.
     */
    private fun distinctGrease(n: Int, random: Random): IntArray {
        val shuffled = greaseValues.copyOf()
        for (i in shuffled.lastIndex downTo 1) {
            val j = random.nextInt(i + 1)
            val t = shuffled[i]
            shuffled[i] = shuffled[j]
            shuffled[j] = t
        }
        return shuffled.copyOf(n)
    }

    private fun u16(n: Int) = byteArrayOf((n ushr 8).toByte(), n.toByte())

    /**
     * ext(45, [1, 1]) gives 00 2D 00 02 01 01.
     */
    private fun ext(type: Int, payload: ByteArray) = u16(type) + u16(payload.size) + payload

    const val MAX_MUX_RECORD_BYTES = 320
}
