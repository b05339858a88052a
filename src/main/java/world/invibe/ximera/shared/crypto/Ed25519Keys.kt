/*
 * Converts hex-encoded Ed25519 public keys to bytes, either wrapping a raw 32-byte key in DER
 * SubjectPublicKeyInfo or cutting a wrapped key back to its last 32 bytes.
 */
package world.invibe.ximera.shared.crypto

/**
 * Helpers for Ed25519 publicKey hex, either raw 32-byte keys or DER SPKI encoded.
 */
object Ed25519Keys {

    /**
     * Surrounding whitespace is ignored, a non-hex character makes digitToInt throw, and an empty
     * string gives an empty array; for example "0aFF" gives bytes 0x0A and 0xFF.
     */
    fun hexToBytes(hex: String): ByteArray {
        val h = hex.trim()
        require(h.length % 2 == 0) { "hex length must be even" }
        return ByteArray(h.length / 2) { i ->
            ((h[i * 2].digitToInt(16) shl 4) or h[i * 2 + 1].digitToInt(16)).toByte()
        }
    }

    private val spkiPrefix = hexToBytes("302a300506032b6570032100")

    /**
     * DER SubjectPublicKeyInfo encoding for [publicKeyHex]: if key is raw 32 bytes, prepends the
     * standard Ed25519 OID prefix; any other length is returned as-is.
     */
    fun toSpkiDer(publicKeyHex: String): ByteArray {
        val bytes = hexToBytes(publicKeyHex)
        return when {
            bytes.size == 32 -> spkiPrefix + bytes
            else -> bytes
        }
    }

    /** Raw 32-byte Ed25519 public key (last 32 bytes when SPKI-shaped). */
    fun raw32(publicKeyHex: String): ByteArray {
        val b = hexToBytes(publicKeyHex)
        // Inputs shorter than 32 bytes come back whole, without padding.
        return if (b.size >= 32) b.copyOfRange(b.size - 32, b.size) else b
    }
}
