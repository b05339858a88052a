package world.invibe.ximera.shared.net.tun

/**
 * Removes AAAA (IPv6) records from DNS responses and builds header-only replies
 * (NODATA / SERVFAIL) for queries.
 *
 * If anything looks wrong in the response we just pass it through unchanged.
 */
internal object DnsAaaaFilter {
    const val TYPE_AAAA = 28

    fun isAaaaQuery(dns: ByteArray): Boolean {
        if (dns.size < 12) return false
        // Messages shorter than the 12-byte header are never treated as queries, and a set
        // response bit rules one out.
        val flags = u16(dns, 2) and 0x8000 // response bit
        if (flags and 0x8000 != 0) return false
        return questionType(dns) == TYPE_AAAA
    }

    /**
     * Only the first question's type is read. Returns null on a short header, a QDCOUNT of 0, or a
     * name or type that runs past the end.
     */
    fun questionType(dns: ByteArray): Int? {
        if (dns.size < 12) return null
        val qd = u16(dns, 4)
        if (qd < 1) return null
        val off = skipName(dns, 12) ?: return null
        if (off + 2 > dns.size) return null
        return u16(dns, off)
    }

    /** Build a NODATA reply: question kept, answer/authority/additional zeroed. */
    fun nodata(query: ByteArray): ByteArray = headerOnlyReply(query, rcode = 0)

    fun servfail(query: ByteArray): ByteArray = headerOnlyReply(query, rcode = 2)

    /**
     * The reply is the header plus the first question's name and 4 bytes of QTYPE/QCLASS. Any
     * later questions are dropped, which matches QDCOUNT=1 below.
     */
    private fun headerOnlyReply(query: ByteArray, rcode: Int): ByteArray {
        if (query.size < 12) return query.copyOf()
        val qEnd = skipName(query, 12) ?: return query.copyOfRange(0, 12)
        if (qEnd + 4 > query.size) return query.copyOfRange(0, minOf(query.size, 12))
        val out = query.copyOfRange(0, qEnd + 4)
        // QDCOUNT=1, AN/NS/AR = 0. Set QR=1, RA=1, rcode.
        val newFlags = (u16(query, 2) and 0x0100) or 0x8080 or (rcode and 0x0f)
        put16(out, 2, newFlags)
        put16(out, 4, 1)
        put16(out, 6, 0)
        put16(out, 8, 0)
        put16(out, 10, 0)
        return out
    }

    /**
     * Produce a new DNS message equivalent to [message] but with every AAAA answer
     * record removed from AN / NS / AR sections. QDCOUNT is preserved.
     * Returns [message] unchanged if it isn't a parseable response.
     */
    fun stripAaaa(message: ByteArray): ByteArray {
        if (message.size < 12) return message
        val qd = u16(message, 4)
        val an = u16(message, 6)
        val ns = u16(message, 8)
        val ar = u16(message, 10)

        // The output never grows because dst never passes src, so a buffer the size of the message
        // always fits. The result is trimmed to dst.
        val out = ByteArray(message.size)
        message.copyInto(out, 0, 0, 12)
        var src = 12
        var dst = 12

        fun copyBytes(n: Int): Boolean {
            if (src + n > message.size || dst + n > out.size) return false
            message.copyInto(out, dst, src, src + n)
            src += n; dst += n
            return true
        }

        // QDCOUNT questions copy through verbatim.
        repeat(qd) {
            // Any parse failure returns the original message, never a partial copy.
            val endOfName = skipName(message, src) ?: return message
            val nameLen = endOfName - src
            if (!copyBytes(nameLen)) return message
            if (!copyBytes(4)) return message
        }

        // Walk and copy records, dropping AAAA entries.
        fun copySection(count: Int): Int? {
            var kept = 0
            repeat(count) {
                val recordStart = src
                val nameEnd = skipName(message, src) ?: return null
                // The 10 fixed bytes after the name are type(2), class(2), TTL(4) and RDLENGTH(2),
                // so RDLENGTH sits at name end + 8.
                if (nameEnd + 10 > message.size) return null
                val rType = u16(message, nameEnd)
                val rdLen = u16(message, nameEnd + 8)
                val recordEnd = nameEnd + 10 + rdLen
                if (recordEnd > message.size) return null
                src = recordEnd
                if (rType != TYPE_AAAA) {
                    val n = recordEnd - recordStart
                    message.copyInto(out, dst, recordStart, recordEnd)
                    dst += n
                    kept++
                }
            }
            return kept
        }

        val anK = copySection(an) ?: return message
        val nsK = copySection(ns) ?: return message
        val arK = copySection(ar) ?: return message

        put16(out, 6, anK)
        put16(out, 8, nsK)
        put16(out, 10, arK)
        return out.copyOf(dst)
    }

    /** Walk a (possibly compressed) DNS domain name and return the offset just past it. */
    internal fun skipName(msg: ByteArray, start: Int): Int? {
        var p = start
        var hops = 0
        // At most 128 labels are walked before giving up.
        while (p < msg.size && hops++ < 128) {
            val len = msg[p].toInt() and 0xff
            when {
                len == 0 -> return p + 1
                (len and 0xc0) == 0xc0 -> return if (p + 1 < msg.size) p + 2 else null
                (len and 0xc0) == 0      -> { p += 1 + len; if (p > msg.size) return null }
                else                      -> return null
            }
        }
        return null
    }

    /**
     * Big-endian. The caller must ensure off + 1 is in bounds.
     */
    private fun u16(buf: ByteArray, off: Int): Int =
        ((buf[off].toInt() and 0xff) shl 8) or (buf[off + 1].toInt() and 0xff)

    private fun put16(buf: ByteArray, off: Int, v: Int) {
        buf[off] = (v shr 8).toByte()
        buf[off + 1] = v.toByte()
    }
}
