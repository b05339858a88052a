package world.invibe.ximera.shared.net.tun

/**
 * Builds ICMPv4 / ICMPv6 Destination-Unreachable packets meant to be written
 * back into the TUN read loop, so the client's kernel reports the failure for
 * the specific destination instead of leaving the application to wait.
 *
 * The reply's source address is the original packet's destination (the IP the
 * user was trying to reach) and its destination address is the original
 * packet's source.
 *
 * Pure Kotlin, no Android deps — deterministic over packets.
 */
object IcmpPackets {
    enum class Kind {
        /** ICMPv4 type=3 code=3 / ICMPv6 type=1 code=4 Port Unreachable. */
        PortUnreachable,
        /** ICMPv4 type=3 code=13 / ICMPv6 type=1 code=1 Administratively Prohibited. */
        AdministrativelyProhibited,
    }

    /**
     * Build an ICMP Destination-Unreachable reply for the supplied original
     * packet, versioned by its IP version field: IPv4 gets the type-3 reply
     * (RFC 792); IPv6 gets the type-1 reply (RFC 4443 §3.1).
     *
     * Null when the original is neither IPv4 nor IPv6, or is too short.
     */
    fun unreachable(original: ByteArray, kind: Kind): ByteArray? {
        if (original.isEmpty()) return null
        return when ((original[0].toInt() shr 4) and 0x0F) {
            4 -> ipv4Unreachable(original, kind)
            6 -> ipv6Unreachable(original, kind)
            else -> null
        }
    }

    /** ICMPv4 Destination-Unreachable reply to [original] (RFC 792). */
    private fun ipv4Unreachable(original: ByteArray, kind: Kind): ByteArray? {
        // Need at least the IPv4 header to pull src/dst and the version nibble.
        if (original.size < IPV4_HEADER_LEN) return null
        val ihl = (original[0].toInt() and 0x0F) * 4
        if (ihl < IPV4_HEADER_LEN || original.size < ihl) return null

        // The quoted part is the original IP header plus 8 bytes, capped at the packet size. A
        // 100-byte packet with a 20-byte header quotes 28 bytes, making a 56-byte reply.
        val origDataLen = minOf(original.size, ihl + HEADER_PREFIX_BYTES)
        val replyIpHeaderLen = IPV4_HEADER_LEN
        val replyIcmpLen = ICMP_HEADER_LEN + origDataLen
        val total = replyIpHeaderLen + replyIcmpLen
        val buf = ByteArray(total)

        // ---- IPv4 header (20 bytes) ----
        buf[0] = 0x45.toByte()                  // version=4 IHL=5
        // The type-of-service byte is zero.
        buf[1] = 0
        buf[2] = (total shr 8).toByte()
        buf[3] = total.toByte()
        buf[4] = 0; buf[5] = 0                  // identification
        buf[6] = 0; buf[7] = 0                  // flags+fragment
        buf[8] = 64.toByte()                    // TTL
        buf[9] = PROTO_ICMP.toByte()
        // checksum (10..11) filled below
        // src: the original destination (what the user was trying to reach)
        System.arraycopy(original, IPV4_DST_OFFSET, buf, 12, 4)
        // dst: the original source (the TUN client)
        System.arraycopy(original, IPV4_SRC_OFFSET, buf, 16, 4)
        // The checksum is computed after every other header byte, including total length and
        // addresses, has been written.
        writeChecksum(buf, 0, replyIpHeaderLen, IPV4_CHECKSUM_OFFSET)

        // ---- ICMP header (8 bytes) + copied original header + leading bytes ----
        val icmpOff = replyIpHeaderLen
        buf[icmpOff] = ICMP_TYPE_DEST_UNREACHABLE.toByte()
        buf[icmpOff + 1] = when (kind) {
            Kind.PortUnreachable -> ICMP_CODE_PORT_UNREACHABLE.toByte()
            Kind.AdministrativelyProhibited -> ICMP_CODE_ADMIN_PROHIBITED.toByte()
        }
        // icmpOff+2..3 = checksum (filled below)
        // icmpOff+4..7 = unused / next-hop-mtu (zero)
        System.arraycopy(original, 0, buf, icmpOff + ICMP_HEADER_LEN, origDataLen)
        // The ICMPv4 checksum covers only the ICMP header and the quoted bytes; unlike ICMPv6, it
        // has no pseudo-header.
        writeChecksum(buf, icmpOff, replyIcmpLen, icmpOff + 2)
        return buf
    }

    /** ICMPv6 type-1 Destination-Unreachable reply to [original] (RFC 4443 §3.1). */
    private fun ipv6Unreachable(original: ByteArray, kind: Kind): ByteArray? {
        if (original.size < IPV6_HEADER_LEN) return null

        // Keeps the whole reply within the IPv6 minimum MTU.
        val origDataLen = minOf(original.size, IPV6_MIN_MTU - IPV6_HEADER_LEN - ICMPV6_HEADER_LEN)
        val icmpLen = ICMPV6_HEADER_LEN + origDataLen
        val total = IPV6_HEADER_LEN + icmpLen
        val buf = ByteArray(total)

        // ---- IPv6 header (40 bytes, no options — see field offsets) ----
        buf[0] = 0x60.toByte()                  // version=6, traffic class + flow label 0
        // buf[1..3] flow label stays zero
        buf[4] = (icmpLen shr 8).toByte()       // payload length
        buf[5] = icmpLen.toByte()
        buf[6] = PROTO_ICMPV6.toByte()          // next header
        buf[7] = 64.toByte()                    // hop limit
        // The addresses are swapped so the reply appears to come from the destination that was
        // being reached.
        System.arraycopy(original, IPV6_DST_OFFSET, buf, 8, IPV6_ADDR_LEN)   // src
        System.arraycopy(original, IPV6_SRC_OFFSET, buf, 24, IPV6_ADDR_LEN)  // dst

        // ---- ICMPv6 header (8 bytes) + copied original header + leading bytes ----
        val icmpOff = IPV6_HEADER_LEN
        buf[icmpOff] = ICMPV6_TYPE_DEST_UNREACHABLE.toByte()
        buf[icmpOff + 1] = when (kind) {
            Kind.PortUnreachable -> ICMPV6_CODE_PORT_UNREACHABLE.toByte()
            Kind.AdministrativelyProhibited -> ICMPV6_CODE_ADMIN_PROHIBITED.toByte()
        }
        // icmpOff+2..3 = checksum (filled below)
        // icmpOff+4..7 = unused (zero)
        System.arraycopy(original, 0, buf, icmpOff + ICMPV6_HEADER_LEN, origDataLen)
        // This must follow the address copies, because the pseudo-header sums the reply's src and
        // dst.
        writeIcmpv6Checksum(buf, icmpLen)
        return buf
    }

    /** RFC 1071 ones-complement checksum over buf[offset, offset+length),
     *  clearing the 2-byte field at checksumAt before summing. */
    private fun writeChecksum(buf: ByteArray, offset: Int, length: Int, checksumAt: Int) {
        // The field lies inside the summed range, so it must read as zero during the sum.
        buf[checksumAt] = 0
        buf[checksumAt + 1] = 0
        val sum = internetChecksum(buf, offset, length)
        buf[checksumAt] = (sum shr 8).toByte()
        buf[checksumAt + 1] = sum.toByte()
    }

    /** ICMPv6 checksum with the RFC 8200 pseudo-header: src address, dst
     *  address, upper-layer length (= ICMPv6 length) and next header 58 folded
     *  in with the ICMPv6 message; the checksum field itself starts cleared. */
    private fun writeIcmpv6Checksum(ipv6: ByteArray, icmpLen: Int) {
        ipv6[IPV6_HEADER_LEN + 2] = 0
        ipv6[IPV6_HEADER_LEN + 3] = 0
        var sum = 0
        // Bytes 8..39 hold the source address followed immediately by the destination, so one loop
        // covers both.
        for (i in IPV6_SRC_OFFSET until IPV6_HEADER_LEN step 2) {                 // src + dst
            sum += ((ipv6[i].toInt() and 0xFF) shl 8) or (ipv6[i + 1].toInt() and 0xFF)
        }
        // icmpLen is at most 1240, so the upper 16 bits of the 32-bit pseudo-header length are
        // zero.
        sum += icmpLen                                                            // length (< 2^16)
        sum += PROTO_ICMPV6                                                       // zeros + next header
        // ICMPv6 message; an odd trailing byte is padded with zero on the right.
        val end = IPV6_HEADER_LEN + icmpLen
        var pos = IPV6_HEADER_LEN
        // At most about 640 words are added, so the Int sum stays far below overflow and folding
        // once at the end is enough.
        while (pos < end) {
            val low = if (pos + 1 < end) ipv6[pos + 1].toInt() and 0xFF else 0
            sum += ((ipv6[pos].toInt() and 0xFF) shl 8) or low
            pos += 2
        }
        // Folding can itself produce a carry, so it repeats. For example, 0x1FFFF folds to 0x10000
        // and then to 0x0001.
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        val cs = sum.inv() and 0xFFFF
        ipv6[IPV6_HEADER_LEN + 2] = (cs shr 8).toByte()
        ipv6[IPV6_HEADER_LEN + 3] = cs.toByte()
    }

    /** RFC 1071 ones-complement checksum (without writing back to the buffer). */
    internal fun internetChecksum(data: ByteArray, offset: Int, length: Int): Int {
        var sum = 0
        var i = offset
        val end = offset + length
        // Pairs of bytes are read only while two remain. An odd last byte is handled below.
        while (i < end - 1) {
            sum += ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            i += 2
        }
        if (i < end) {
            // Odd length — pad the last byte with zero on the right.
            sum += (data[i].toInt() and 0xFF) shl 8
        }
        // Carries are folded back in until the sum fits 16 bits. For example, 0x12345 becomes
        // 0x2346.
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        return sum.inv() and 0xFFFF
    }

    // --- Packet layout constants. Shared with Http3PathProbe, which parses the
    // same IPv4/IPv6/UDP offsets when it inspects outbound traffic. ---

    /** Minimal IPv4 header (no options). */
    internal const val IPV4_HEADER_LEN = 20

    /** Fixed IPv6 header — no options field to skip (RFC 8200 §3). */
    internal const val IPV6_HEADER_LEN = 40

    /** Minimum link MTU every IPv6 node must handle. */
    private const val IPV6_MIN_MTU = 1280

    /** Bytes of the original packet beyond its IP header quoted in the
     *  ICMPv4 error payload. */
    internal const val HEADER_PREFIX_BYTES = 8

    /** UDP header length. */
    internal const val UDP_LEN = 8

    private const val ICMP_HEADER_LEN = 8
    private const val ICMPV6_HEADER_LEN = 8
    /**
     * The IPv4 header checksum occupies bytes 10..11.
     */
    private const val IPV4_CHECKSUM_OFFSET = 10
    internal const val IPV4_SRC_OFFSET = 12
    internal const val IPV4_DST_OFFSET = 16
    internal const val IPV6_SRC_OFFSET = 8
    internal const val IPV6_DST_OFFSET = 24
    internal const val IPV6_ADDR_LEN = 16
    private const val PROTO_ICMP = 1
    private const val PROTO_ICMPV6 = 58
    internal const val PROTO_UDP = 17
    private const val ICMP_TYPE_DEST_UNREACHABLE = 3
    private const val ICMP_CODE_PORT_UNREACHABLE = 3
    private const val ICMP_CODE_ADMIN_PROHIBITED = 13
    private const val ICMPV6_TYPE_DEST_UNREACHABLE = 1
    private const val ICMPV6_CODE_PORT_UNREACHABLE = 4
    private const val ICMPV6_CODE_ADMIN_PROHIBITED = 1
}
