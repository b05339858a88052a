/*
 * Implements the ChaCha20 stream cipher and the Poly1305 authenticator in plain Kotlin, then
 * combines them in encryptLength. chacha20Block turns key, counter and nonce words into one
 * 64-byte keystream block, and chacha20Xor converts bytes to words, generates consecutive blocks
 * and xors them over the data. poly1305Sum evaluates a polynomial over 16-byte chunks modulo
 * 2^130-5 using five 26-bit limbs held in Longs, then adds the second half of its key.
 * encryptLength draws one keystream block, uses its first 32 bytes as the Poly1305 key and two
 * more bytes to mask a length. The object holds no state, so calls may come in any order.
 */
package world.invibe.ximera.shared.crypto

import kotlin.math.min

object XimeraCrypto {
    private fun Int.rotateLeft(n: Int): Int = (this shl n) or (this ushr (32 - n))

    /**
     * Mixes four state words in place; Int addition wraps modulo 2^32, which the ChaCha20
     * arithmetic relies on.
     */
    private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        x[a] += x[b]; x[d] = (x[d] xor x[a]).rotateLeft(16)
        x[c] += x[d]; x[b] = (x[b] xor x[c]).rotateLeft(12)
        x[a] += x[b]; x[d] = (x[d] xor x[a]).rotateLeft(8)
        x[c] += x[d]; x[b] = (x[b] xor x[c]).rotateLeft(7)
    }

    /**
     * Expects eight key words and three nonce words, as chacha20Xor builds them, and returns
     * sixteen keystream words.
     */
    fun chacha20Block(key: IntArray, nonce: IntArray, counter: Int): IntArray {
        // Fixed constant words fill state slots 0-3; the key then takes 4-11, the counter 12 and
        // the nonce 13-15.
        val constants = intArrayOf(0x61707865, 0x3320646e, 0x79622d32, 0x6b206574)
        val state = IntArray(16)
        constants.copyInto(state, 0)
        key.copyInto(state, 4)
        state[12] = counter
        nonce.copyInto(state, 13)

        // Rounds run on a copy because the untouched input state is added back afterwards.
        val working = state.copyOf(16)
        // Each pass does four column and four diagonal quarter rounds, so ten passes give twenty
        // rounds.
        repeat(10) {
            quarterRound(working, 0, 4, 8, 12)
            quarterRound(working, 1, 5, 9, 13)
            quarterRound(working, 2, 6, 10, 14)
            quarterRound(working, 3, 7, 11, 15)
            quarterRound(working, 0, 5, 10, 15)
            quarterRound(working, 1, 6, 11, 12)
            quarterRound(working, 2, 7, 8, 13)
            quarterRound(working, 3, 4, 9, 14)
        }

        // Adding the input words back keeps the rounds from being run backwards to recover the key
        // words from the output.
        for (i in 0..15) {
            state[i] += working[i]
        }
        return state
    }

    fun chacha20Xor(data: ByteArray, key: ByteArray, nonce: ByteArray, counter: Int = 0): ByteArray {
        require(key.size == 32) { "ChaCha20 key must be 32 bytes" }
        require(nonce.size == 12) { "ChaCha20 nonce must be 12 bytes" }
        // Bytes are read little-endian, four per word, so key bytes 01 02 03 04 become word
        // 0x04030201.
        val keyWords = IntArray(8) { i ->
            (key[i * 4].toInt() and 0xFF) or
                    ((key[i * 4 + 1].toInt() and 0xFF) shl 8) or
                    ((key[i * 4 + 2].toInt() and 0xFF) shl 16) or
                    ((key[i * 4 + 3].toInt() and 0xFF) shl 24)
        }
        val nonceWords = IntArray(3) { i ->
            (nonce[i * 4].toInt() and 0xFF) or
                    ((nonce[i * 4 + 1].toInt() and 0xFF) shl 8) or
                    ((nonce[i * 4 + 2].toInt() and 0xFF) shl 16) or
                    ((nonce[i * 4 + 3].toInt() and 0xFF) shl 24)
        }
        // Works on a copy and leaves data unchanged; empty data skips the loop and returns an
        // empty array.
        val result = data.copyOf()
        var blockIdx = 0
        // One block per 64 bytes, rounded up: 100 bytes use blocks 0 and 1, the second covering
        // only 36 bytes.
        while (blockIdx * 64 < data.size) {
            // The block counter is counter + blockIdx and wraps past Int.MAX_VALUE; decryption
            // must start from the same counter to reproduce the keystream.
            val block = chacha20Block(keyWords, nonceWords, counter + blockIdx)
            // Each keystream word is written lowest byte first.
            val blockBytes = ByteArray(64) { i ->
                val word = block[i / 4]
                ((word ushr (8 * (i % 4))) and 0xFF).toByte()
            }
            for (i in 0..63) {
                val idx = blockIdx * 64 + i
                // Keystream bytes past the end of a final partial block are skipped.
                if (idx < result.size) {
                    result[idx] = (result[idx].toInt() xor blockBytes[i].toInt()).toByte()
                }
            }
            blockIdx++
        }
        return result
    }

    /**
     * Returns a 16-byte tag: key bytes 0-15, clamped, form the multiplier r, and bytes 16-31 form
     * the value s added at the end.
     */
    fun poly1305Sum(data: ByteArray, key: ByteArray): ByteArray {
        require(key.size == 32) { "Poly1305 key must be 32 bytes" }
        // To deal with overflow, all arithmetic is done with 64-bit ints
        val clamp = ByteArray(16)
        // Clamping clears the top four bits of bytes 3, 7, 11 and 15 and the low two bits of bytes
        // 4, 8 and 12, which keeps limb products small enough for Long sums.
        for (i in 0..15) {
            var k = key[i].toInt() and 0xFF
            if (i == 3 || i == 7 || i == 11 || i == 15) k = k and 0x0F
            if (i == 4 || i == 8 || i == 12) k = k and 0xFC
            clamp[i] = k.toByte()
        }
        // r is split into five 26-bit limbs, limb i holding bits 26i to 26i+25; r1 therefore
        // starts at bit 2 of byte 3.
        val r0 = ((clamp[0].toLong() and 0xFF) or
                (((clamp[1].toLong() and 0xFF) shl 8) or
                        (((clamp[2].toLong() and 0xFF) shl 16) or
                                ((clamp[3].toLong() and 0xFF) shl 24))) ) and 0x3ffffffL
        val r1 = (((clamp[3].toLong() and 0xFF) ushr 2) or
                (((clamp[4].toLong() and 0xFF) shl 6) or
                        (((clamp[5].toLong() and 0xFF) shl 14) or
                                ((clamp[6].toLong() and 0xFF) shl 22)) )) and 0x3ffffffL
        val r2 = (((clamp[6].toLong() and 0xFF) ushr 4) or
                (((clamp[7].toLong() and 0xFF) shl 4) or
                        (((clamp[8].toLong() and 0xFF) shl 12) or
                                ((clamp[9].toLong() and 0xFF) shl 20)) )) and 0x3ffffffL
        val r3 = (((clamp[9].toLong() and 0xFF) ushr 6) or
                (((clamp[10].toLong() and 0xFF) shl 2) or
                        (((clamp[11].toLong() and 0xFF) shl 10) or
                                ((clamp[12].toLong() and 0xFF) shl 18)) )) and 0x3ffffffL
        // r4 holds bits 104 to 127, which are bytes 13 to 15.
        val r4 = (((clamp[12].toLong() and 0xFF) ushr 8) or
                ((clamp[13].toLong() and 0xFF) or
                        (((clamp[14].toLong() and 0xFF) shl 8) or
                                ((clamp[15].toLong() and 0xFF) shl 16)) )) and 0x3ffffffL

        // The accumulator h also uses 26-bit limbs; with empty data it stays zero and the tag
        // equals s.
        var h0 = 0L
        var h1 = 0L
        var h2 = 0L
        var h3 = 0L
        var h4 = 0L

        var idx = 0
        while (idx < data.size) {
            // A short final chunk is its bytes, then a 1 marker, then zeros; a full chunk gets its
            // marker in block[16], worth 2^128.
            val blockLen = min(16, data.size - idx)
            val block = ByteArray(17)
            for (j in 0 until blockLen) block[j] = data[idx + j]
            block[blockLen] = 1  // pad marker
            // Stepping by 16 even after a short chunk ends the loop, since a short chunk is always
            // the last.
            idx += 16

            val t0 = (block[0].toLong() and 0xFF) or
                    (((block[1].toLong() and 0xFF) shl 8) or
                            (((block[2].toLong() and 0xFF) shl 16) or
                                    ((block[3].toLong() and 0xFF) shl 24)) )
            val t1 = ((block[3].toLong() and 0xFF) ushr 2) or
                    (((block[4].toLong() and 0xFF) shl 6) or
                            (((block[5].toLong() and 0xFF) shl 14) or
                                    ((block[6].toLong() and 0xFF) shl 22)) )
            val t2 = ((block[6].toLong() and 0xFF) ushr 4) or
                    (((block[7].toLong() and 0xFF) shl 4) or
                            (((block[8].toLong() and 0xFF) shl 12) or
                                    ((block[9].toLong() and 0xFF) shl 20)) )
            val t3 = ((block[9].toLong() and 0xFF) ushr 6) or
                    (((block[10].toLong() and 0xFF) shl 2) or
                            (((block[11].toLong() and 0xFF) shl 10) or
                                    ((block[12].toLong() and 0xFF) shl 18)) )
            // block[16] shifted left 24 lands on bit 128 overall, so a full chunk's marker enters
            // limb 4.
            val t4 = ((block[12].toLong() and 0xFF) ushr 8) or
                    ((block[13].toLong() and 0xFF) or
                            (((block[14].toLong() and 0xFF) shl 8) or
                                    (((block[15].toLong() and 0xFF) shl 16) or
                                            ((block[16].toLong() and 0xFF) shl 24)) )).let { it and 0x3ffffffL }

            h0 += t0 and 0x3ffffffL
            h1 += t1 and 0x3ffffffL
            h2 += t2 and 0x3ffffffL
            h3 += t3 and 0x3ffffffL
            h4 += t4

            // Multiplies h by r modulo 2^130-5: a term reaching 2^130 or beyond is multiplied by 5
            // and folded down, since 2^130 equals 5 modulo that prime; d1 to d4 also take the
            // previous limb's carry.
            val d0 = (h0 * r0 + (h1 * r4 + h2 * r3 + h3 * r2 + h4 * r1) * 5L)
            val d1 = (h0 * r1 + h1 * r0 + (h2 * r4 + h3 * r3 + h4 * r2) * 5L) + (d0 ushr 26)
            val d2 = (h0 * r2 + h1 * r1 + h2 * r0 + (h3 * r4 + h4 * r3) * 5L) + (d1 ushr 26)
            val d3 = (h0 * r3 + h1 * r2 + h2 * r1 + h3 * r0 + h4 * r4 * 5L) + (d2 ushr 26)
            val d4 = (h0 * r4 + h1 * r3 + h2 * r2 + h3 * r1 + h4 * r0) + (d3 ushr 26)

            h0 = d0 and 0x3ffffffL
            h1 = d1 and 0x3ffffffL
            h2 = d2 and 0x3ffffffL
            h3 = d3 and 0x3ffffffL
            h4 = d4 and 0x3ffffffL

            // The carry out of limb 4 counts multiples of 2^130, so it re-enters limb 0 times 5,
            // and limb 0's own overflow moves into limb 1.
            h0 += (d4 ushr 26) * 5L
            h1 += (h0 ushr 26)
            h0 = h0 and 0x3ffffffL
        }

        // final carry propagation into g
        var g1 = h1 + (h0 ushr 26)
        var g2 = h2 + (g1 ushr 26)
        var g3 = h3 + (g2 ushr 26)
        g2 = g2 and 0x3ffffffL
        var g4 = h4 + (g3 ushr 26)
        g3 = g3 and 0x3ffffffL
        // The carry out of limb 4 wraps to limb 0 times 5, leaving g below 2^130 though possibly
        // not below the prime.
        var g0 = (h0 and 0x3ffffffL) + (g4 ushr 26) * 5L
        g4 = g4 and 0x3ffffffL
        g1 = (g1 and 0x3ffffffL) + (g0 ushr 26)
        g0 = g0 and 0x3ffffffL

        // compute h = g + 5
        h0 = g0 + 5
        // Adding 5 carries into bit 130 only when g is at least 2^130-5, which tests whether g
        // still needs reducing.
        h1 = (g1 + (h0 ushr 26))
        h0 = h0 and 0x3ffffffL
        h2 = g2 + (h1 ushr 26)
        h1 = h1 and 0x3ffffffL
        h3 = g3 + (h2 ushr 26)
        h2 = h2 and 0x3ffffffL
        h4 = g4 + (h3 ushr 26)
        h3 = h3 and 0x3ffffffL

        // take g + 5 - 2^130 if g + 5 reaches 2^130, else keep g
        if ((h4 ushr 26) > 0) {
            // Dropping bit 130 subtracts 2^130, giving g minus the prime; for example g = 2^130-3
            // becomes 2.
            h4 = h4 and 0x3ffffffL
        } else {
            h0 = g0
            h1 = g1
            h2 = g2
            h3 = g3
            h4 = g4
        }

        // pack the 26-bit limbs into four 32-bit words
        val f0 = ((h0) or ((h1 shl 26)))
        // f0 to f3 are Longs that keep bits past 32; the masks in the addition below drop them, so
        // only bits 0-127 of h count.
        val f1 = ((h1 ushr 6) or (h2 shl 20))
        val f2 = ((h2 ushr 12) or (h3 shl 14))
        val f3 = ((h3 ushr 18) or (h4 shl 8))

        // last 16 key bytes as four little-endian 32-bit words
        val s0 = ((key[16].toLong() and 0xFF) or (((key[17].toLong() and 0xFF) shl 8) or
                (((key[18].toLong() and 0xFF) shl 16) or ((key[19].toLong() and 0xFF) shl 24))))
        val s1 = ((key[20].toLong() and 0xFF) or (((key[21].toLong() and 0xFF) shl 8) or
                (((key[22].toLong() and 0xFF) shl 16) or ((key[23].toLong() and 0xFF) shl 24))))
        val s2 = ((key[24].toLong() and 0xFF) or (((key[25].toLong() and 0xFF) shl 8) or
                (((key[26].toLong() and 0xFF) shl 16) or ((key[27].toLong() and 0xFF) shl 24))))
        val s3 = ((key[28].toLong() and 0xFF) or (((key[29].toLong() and 0xFF) shl 8) or
                (((key[30].toLong() and 0xFF) shl 16) or ((key[31].toLong() and 0xFF) shl 24))))

        // compute h + s, handle overflow
        var tag0 = (f0 and 0xFFFFFFFFL) + (s0 and 0xFFFFFFFFL)
        // The tag is (h + s) mod 2^128: each word takes the previous word's carry, and tag3's
        // carry past 32 bits is lost to its mask.
        var tag1 = (f1 and 0xFFFFFFFFL) + (s1 and 0xFFFFFFFFL) + (tag0 ushr 32)
        var tag2 = (f2 and 0xFFFFFFFFL) + (s2 and 0xFFFFFFFFL) + (tag1 ushr 32)
        var tag3 = (f3 and 0xFFFFFFFFL) + (s3 and 0xFFFFFFFFL) + (tag2 ushr 32)
        tag0 = tag0 and 0xFFFFFFFF
        tag1 = tag1 and 0xFFFFFFFF
        tag2 = tag2 and 0xFFFFFFFF
        tag3 = tag3 and 0xFFFFFFFF

        // Pack to 16 bytes little-endian
        fun packLE(x: Long, idx: Int, out: ByteArray) {
            // Stores the low 32 bits of x little-endian at out[idx] to out[idx+3].
            out[idx] = (x and 0xFF).toByte()
            out[idx+1] = ((x ushr 8) and 0xFF).toByte()
            out[idx+2] = ((x ushr 16) and 0xFF).toByte()
            out[idx+3] = ((x ushr 24) and 0xFF).toByte()
        }
        val res = ByteArray(16)
        packLE(tag0, 0, res)
        packLE(tag1, 4, res)
        packLE(tag2, 8, res)
        packLE(tag3, 12, res)
        return res
    }

    /**
     * Returns the masked length bytes and their 16-byte tag; keyLen must be 32 bytes and nonce 12
     * bytes, or chacha20Xor throws.
     */
    suspend fun encryptLength(length: Int, keyLen: ByteArray, nonce: ByteArray): Pair<ByteArray, ByteArray> {
        // Keystream over 64 zero bytes: the first 32 are the Poly1305 key
        val zeros = ByteArray(64) { 0 }
        // Counter 0 and 64 bytes give exactly one block, so the Poly1305 key and the length mask
        // come from the same keystream.
        val block = chacha20Xor(zeros, keyLen, nonce)
        val polyKey = block.sliceArray(0..31)
        // The 2-byte length is xored with keystream bytes 32-33
        val xorBytes = block.sliceArray(32..33)
        // The length goes high byte first and keeps only its low 16 bits; for example 300 (0x012C)
        // becomes 0x01 xor k32 and 0x2C xor k33, and 70000 is sent as 4464.
        val lengthBytes = byteArrayOf(
            ((length ushr 8) xor xorBytes[0].toInt() and 0xFF).toByte(),
            (((length and 0xFF) xor xorBytes[1].toInt()) and 0xFF).toByte()
        )
        // Poly1305 tag over the masked length
        val tag = poly1305Sum(lengthBytes, polyKey)
        return Pair(lengthBytes, tag)
    }
}
