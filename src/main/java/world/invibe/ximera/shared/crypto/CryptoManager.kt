/*
 * Seals and opens data-plane frames for one session, and builds and checks the PSK bind identity
 * used at handshake. The three keys are either derived lazily from the session parameters on first
 * use or installed from registration keys. Encryption, decryption and the bind MAC all share them.
 * Each key getter calls deriveKeys while its key is still null, so an explicit deriveKeys call is
 * optional. decryptFrames walks a buffer by calling decryptAt repeatedly. decryptAt checks the
 * masked length and its tag, then the body tag, and only then decrypts.
 */
package world.invibe.ximera.shared.crypto

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import world.invibe.ximera.shared.protocol.HandshakeAuth
import world.invibe.ximera.shared.protocol.SessionParameters

/**
 * Session crypto of the data plane. Three 32-byte keys come from the session's masterSecret:
 * the length key (ChaCha20/Poly1305 of the 2-byte frame length, [XimeraCrypto.encryptLength]),
 * the data key (ChaCha20 body + Poly1305 tag) and the pad key (PSK bind MAC).
 *
 * Frame: nonce(12) | length(2) | lengthTag(16) | body | tag(16), body = ChaCha20(stream connId
 * BE(4) + payload); anything after a frame is padding. The nonce is 4 random bytes (top bit set,
 * so a bare frame never starts like a wrapped 0x43 datagram), the session connId BE, 4 random.
 */
class CryptoManager(private val params: SessionParameters) {
    /**
     * Null until deriveKeys or fromRegistrationKeys runs, and either path sets all three together.
     */
    private var keyLen: ByteArray? = null
    private var keyData: ByteArray? = null
    private var keyPad: ByteArray? = null

    /** HKDF-SHA256 over masterSecret, salted with the sessionId, one label per key. */
    fun deriveKeys() {
        // Extract step: HMAC-SHA256 keyed by the sessionId bytes over masterSecret.
        val prk = hmac(params.sessionId.encodeToByteArray(), params.masterSecret)
        val conn = connIdBytes(params.connId)
        // Expand step with a single block: label, then the session connId big-endian, then counter
        // byte 1. Sessions with the same secret but a different connId therefore get different
        // keys.
        keyLen = hmac(prk, "ximera-len".encodeToByteArray() + conn + byteArrayOf(1))
        keyData = hmac(prk, "ximera-data".encodeToByteArray() + conn + byteArrayOf(1))
        keyPad = hmac(prk, "ximera-pad".encodeToByteArray() + conn + byteArrayOf(1))
    }

    /**
     * deriveKeys fills all three keys, so the !! after it cannot fail.
     */
    private fun lenKey(): ByteArray = keyLen ?: deriveKeys().let { keyLen!! }
    private fun dataKey(): ByteArray = keyData ?: deriveKeys().let { keyData!! }
    private fun padKey(): ByteArray = keyPad ?: deriveKeys().let { keyPad!! }

    /**
     * Derives the keys first if needed, then hex-encodes each one in lowercase, two characters per
     * byte.
     */
    fun exportRegistrationKeys(): CryptoRegistrationKeys =
        CryptoRegistrationKeys(lenKey().toHex(), dataKey().toHex(), padKey().toHex())

    /** Bind identity: Poly1305 of [HandshakeAuth.bindMacInput] under the pad key, random pad. */
    fun handshakePskIdentity(connId: Int, ticket: String?): ByteArray {
        // The MAC input depends only on connId, so the random pad is what makes each identity
        // differ.
        val mac = XimeraCrypto.poly1305Sum(HandshakeAuth.bindMacInput(connId), padKey())
        val pad = Random.Default.nextBytes(HandshakeAuth.PSK_BIND_PAD_LEN)
        return HandshakeAuth.identityForHandshake(connId, mac, pad, ticket.orEmpty())
    }

    /** True when [identity] is a bind identity made with this session's keys. */
    fun verifyPskIdentity(identity: ByteArray): Boolean {
        // The layout read below is a version byte at 0, the connId big-endian at 1..4, then the
        // MAC from byte 5. Short identities or another version fail before any MAC work.
        if (identity.size < HandshakeAuth.PSK_BIND_IDENTITY_LEN || identity[0] != HandshakeAuth.PSK_BIND_VERSION) {
            return false
        }
        val connId = readInt(identity, 1)
        val mac = XimeraCrypto.poly1305Sum(HandshakeAuth.bindMacInput(connId), padKey())
        // Constant-time comparison of the recomputed MAC against the embedded one.
        return MessageDigest.isEqual(mac, identity.copyOfRange(5, 5 + HandshakeAuth.PSK_BIND_MAC_LEN))
    }

    suspend fun encryptPacket(data: ByteArray, connId: Int): ByteArray {
        // Only the top bit of the first random byte is forced, which keeps a bare frame apart from
        // a wrapped datagram.
        val head = Random.Default.nextBytes(4).also { it[0] = (it[0].toInt() or 0x80).toByte() }
        // The nonce carries the session connId, while the plaintext below carries the stream
        // connId argument.
        val nonce = head + connIdBytes(params.connId) + Random.Default.nextBytes(4)
        val plain = connIdBytes(connId) + data
        // The length covers the 4-byte stream id plus the payload, e.g. 100 data bytes give 104.
        val (len, lenTag) = XimeraCrypto.encryptLength(plain.size, lenKey(), nonce)
        // The body starts at counter 1, and the Poly1305 key comes from polyKey with the same key
        // and nonce.
        val body = XimeraCrypto.chacha20Xor(plain, dataKey(), nonce, 1)
        // The tag covers the masked length plus the ciphertext, not lenTag.
        val tag = XimeraCrypto.poly1305Sum(len + body, polyKey(nonce))
        // The output size is OVERHEAD 46 plus 4 plus the data, e.g. 150 bytes for 100 data bytes.
        return nonce + len + lenTag + body + tag
    }

    /** Decrypts the frame at the start of [packet]; null when it is not ours or was altered. */
    suspend fun decryptPacket(packet: ByteArray): Pair<Int, ByteArray>? =
        decryptAt(packet, 0)?.first

    /** All frames packed in one TLS record body, stopping at padding or a bad frame. */
    suspend fun decryptFrames(body: ByteArray): List<Pair<Int, ByteArray>> {
        val out = ArrayList<Pair<Int, ByteArray>>()
        var off = 0
        while (true) {
            // A null result ends the loop, so padding or a corrupt frame stops parsing and the
            // frames already read are still returned.
            val (frame, next) = decryptAt(body, off) ?: break
            out.add(frame)
            off = next
        }
        return out
    }

    private suspend fun decryptAt(buf: ByteArray, off: Int): Pair<Pair<Int, ByteArray>, Int>? {
        // At least 50 bytes are needed: 46 of overhead plus the 4-byte stream id.
        if (buf.size - off < OVERHEAD + 4) return null
        val nonce = buf.copyOfRange(off, off + 12)
        val len = buf.copyOfRange(off + 12, off + 14)
        // The big-endian length is unmasked with bytes 32 and 33 of the length key's keystream,
        // and the re-encryption check below must match it.
        val keystream = XimeraCrypto.chacha20Xor(ByteArray(64), lenKey(), nonce)
        val size = (((len[0].toInt() xor keystream[32].toInt()) and 0xFF) shl 8) or
            ((len[1].toInt() xor keystream[33].toInt()) and 0xFF)
        // A size under 4 cannot hold a stream id, and a frame running past the buffer is rejected,
        // e.g. size 104 needs 150 bytes from off.
        if (size < 4 || buf.size - off < OVERHEAD + size) return null
        // Instead of verifying a tag directly, this re-encrypts the decoded length and compares
        // both the masked bytes and the 16-byte tag at off+14..29.
        val (expectLen, expectTag) = XimeraCrypto.encryptLength(size, lenKey(), nonce)
        if (!MessageDigest.isEqual(expectLen, len) ||
            !MessageDigest.isEqual(expectTag, buf.copyOfRange(off + 14, off + 30))
        ) {
            return null
        }
        val body = buf.copyOfRange(off + 30, off + 30 + size)
        val tag = buf.copyOfRange(off + 30 + size, off + OVERHEAD + size)
        // The body tag is checked before any decryption, and a mismatch gives null.
        if (!MessageDigest.isEqual(XimeraCrypto.poly1305Sum(len + body, polyKey(nonce)), tag)) return null
        val plain = XimeraCrypto.chacha20Xor(body, dataKey(), nonce, 1)
        // Returns (stream id, payload) and the next frame's offset, off+46+size.
        return (readInt(plain, 0) to plain.copyOfRange(4, plain.size)) to off + OVERHEAD + size
    }

    /**
     * The per-frame one-time Poly1305 key is the data key's keystream for this nonce, taken by
     * XORing 32 zero bytes.
     */
    private fun polyKey(nonce: ByteArray): ByteArray = XimeraCrypto.chacha20Xor(ByteArray(32), dataKey(), nonce)

    companion object {
        /** nonce + length + length tag + body tag. */
        private const val OVERHEAD = 12 + 2 + 16 + 16

        /** Session connId a frame was sealed for (nonce bytes 4..7), or null when too short. */
        fun sessionConnIdOf(packet: ByteArray): Int? =
            if (packet.size < OVERHEAD + 4) null else readInt(packet, 4)

        /** A manager holding keys sent by POST /sessions instead of deriving them. */
        fun fromRegistrationKeys(params: SessionParameters, keys: CryptoRegistrationKeys): CryptoManager =
            CryptoManager(params).apply {
                // With all three keys set, the lazy getters never call deriveKeys unless it is
                // invoked directly.
                keyLen = keys.keyLenHex.hexToByteArray()
                keyData = keys.keyDataHex.hexToByteArray()
                keyPad = keys.keyPadHex.hexToByteArray()
            }

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(if (key.isEmpty()) ByteArray(32) else key, "HmacSHA256"))
            return mac.doFinal(data)
        }

        // Big-endian, e.g. 0x01020304 gives [1, 2, 3, 4].
        private fun connIdBytes(v: Int) =
            byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

        // Each byte is masked with 0xFF so a negative byte does not sign-extend into the higher
        // bits.
        private fun readInt(b: ByteArray, off: Int): Int =
            ((b[off].toInt() and 0xFF) shl 24) or ((b[off + 1].toInt() and 0xFF) shl 16) or
                ((b[off + 2].toInt() and 0xFF) shl 8) or (b[off + 3].toInt() and 0xFF)

        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    }
}
