@file:JvmName("VpnDetectionKt")

package world.invibe.ximera

/** Encodes text as UTF-16LE bytes. */
fun encodeUtf16Le(text: String): ByteArray {
    // Two bytes per Kotlin Char, low byte first, so 'A' (0x41) becomes 41 00.
    val out = ByteArray(text.length * 2)
    var i = 0
    for (c in text) {
        out[i++] = (c.code and 0xff).toByte()
        out[i++] = (c.code shr 8).toByte()
    }
    return out
}

fun byteIndexOf(haystack: ByteArray, needle: ByteArray): Int {
    // An empty needle gives -1, not 0.
    if (needle.isEmpty() || needle.size > haystack.size) return -1
    val first = needle[0]
    // Last possible start index. Example: a 10-byte haystack and a 3-byte needle try starts 0..7.
    val last = haystack.size - needle.size
    outer@ for (i in 0..last) {
        if (haystack[i] != first) continue
        for (j in 1 until needle.size) {
            if (haystack[i + j] != needle[j]) continue@outer
        }
        return i
    }
    return -1
}
