package world.invibe.ximera

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

import world.invibe.ximera.shared.net.tun.IcmpPackets
import world.invibe.ximera.shared.viewmodel.VpnStateHolder

/**
 * DNS path: rewrite IPv4 DNS queries aimed at private, loopback or link-local resolvers (or 1.1.1.1) to 8.8.8.8.
 * Restore inbound UDP source to the original resolver by tracking the 16-bit transaction id.
 * ICMPv6 unreachable frames are built by [IcmpPackets].
 */
internal object DnsPacketRewrite {
    /** Google primary (forced for IPv4 DNS). */
    private val defaultIpv4Dns = byteArrayOf(8, 8, 8, 8)
    /**
     * Rewritten although public; see shouldRewriteIpv4.
     */
    private val altIpv4Dns = byteArrayOf(1, 1, 1, 1)
    /** DNS transaction id (16-bit) → original IPv4 resolver, for inbound response rewrite. */
    private val pendingRewrites = ConcurrentHashMap<Int, ByteArray>()

    /**
     * packet is what to forward, empty when the input was dropped; logLine stays null when nothing
     * changed.
     */
    data class Result(
        val packet: ByteArray,
        val logLine: String?,
        /** Optional ICMP reply to write back into the TUN. */
        val tunReply: ByteArray? = null,
    )

    fun clearPendingRewrites() {
        pendingRewrites.clear()
    }

    /** Process a full IP packet read from TUN (outbound app → resolver). */
    fun process(packet: ByteArray): Result {
        // dropIpv6 returns null for anything not IPv6, and rewriteIpv4Dns ignores anything not
        // IPv4, so the order only decides which check sees the packet first.
        dropIpv6(packet)?.let { return it }
        rewriteIpv4Dns(packet)?.let { return it }
        return Result(packet, null)
    }

    /** Returns the (possibly rewritten) packet only. */
    fun rewriteOutboundDns(packet: ByteArray): ByteArray = process(packet).packet

    /**
     * Inbound DNS response leaving the TUN fd (toward the app) — restore the original resolver IP.
     * Responses from 8.8.8.8 are rewritten back to the resolver we replaced in [rewriteIpv4Dns].
     */
    fun rewriteInboundDnsResponse(packet: ByteArray): Result {
        // A null result here means no recorded rewrite matched, so the reply passes unchanged.
        rewriteInboundIpv4Dns(packet)?.let { return it }
        return Result(packet, null)
    }

    /** Short summary of the A/AAAA answers in a DNS response, for logging. */
    fun dnsResponseSummary(packet: ByteArray): String? {
        // 28 bytes is the minimum 20-byte IPv4 header plus the 8-byte UDP header.
        if (packet.size < 28) return null
        val version = (packet[0].toInt() shr 4) and 0xf
        if (version != 4) return null
        // The header length field counts 32-bit words: first byte 0x45 gives 5 * 4 = 20.
        val ihl = (packet[0].toInt() and 0xf) * 4
        if ((packet[9].toInt() and 0xff) != 17) return null
        // ihl + 20 covers the UDP header (8 bytes) and the fixed DNS header (12 bytes).
        if (packet.size < ihl + 20) return null
        val srcPort = ((packet[ihl].toInt() and 0xff) shl 8) or (packet[ihl + 1].toInt() and 0xff)
        if (srcPort != 53) return null
        val flags = ((packet[ihl + 10].toInt() and 0xff) shl 8) or (packet[ihl + 11].toInt() and 0xff)
        // The low four bits of the flags word are the response code; flags 0x8183 give rcode 3.
        val rcode = flags and 0x000f
        val qdcount = ((packet[ihl + 12].toInt() and 0xff) shl 8) or (packet[ihl + 13].toInt() and 0xff)
        val ancount = ((packet[ihl + 14].toInt() and 0xff) shl 8) or (packet[ihl + 15].toInt() and 0xff)
        var p = ihl + 20
        val ips = mutableListOf<String>()
        try {
            // Each question is a name followed by 4 bytes of type and class.
            repeat(qdcount) {
                p = skipName(packet, p)
                p += 4
            }
            repeat(ancount) {
                p = skipName(packet, p)
                // Each answer needs 10 fixed bytes after its name: type, class, TTL and data
                // length.
                if (p + 10 > packet.size) return@repeat
                val type = ((packet[p].toInt() and 0xff) shl 8) or (packet[p + 1].toInt() and 0xff)
                val rdlen = ((packet[p + 8].toInt() and 0xff) shl 8) or (packet[p + 9].toInt() and 0xff)
                // Type 1 is an A record with a 4-byte address; type 28 (AAAA) is only counted by
                // the literal "AAAA".
                if (type == 1 && rdlen == 4 && p + 14 <= packet.size) {
                    ips.add(formatIpv4(packet.copyOfRange(p + 10, p + 14)))
                } else if (type == 28 && rdlen == 16) {
                    if (p + 26 <= packet.size) ips.add("AAAA")
                }
                p += 10 + rdlen
            }
        } catch (_: Exception) {
        }
        // Any exception while parsing ends the walk, and the summary keeps what was collected;
        // with no addresses it reads ips=-.
        val ipStr = ips.joinToString(",").ifEmpty { "-" }
        return "rcode=$rcode an=$ancount ips=$ipStr"
    }

    /**
     * Returns the index just past a DNS name: a zero label ends it, and a byte with both top bits
     * set starts a 2-byte compression pointer that ends it. Bytes 3 w w w 0 starting at 0 give 5;
     * running off the end returns an index at or past the packet size.
     */
    private fun skipName(packet: ByteArray, from: Int): Int {
        var p = from
        while (p < packet.size) {
            val len = packet[p].toInt() and 0xff
            if (len == 0) return p + 1
            if ((len and 0xc0) == 0xc0) return p + 2
            p += 1 + len
        }
        return p
    }

    /**
     * Returns null for packets that are not IPv4 UDP to port 53, so the caller forwards them
     * unchanged.
     */
    private fun rewriteIpv4Dns(packet: ByteArray): Result? {
        if (packet.size < 28) return null
        if ((packet[0].toInt() shr 4 and 0xf) != 4) return null
        val ihl = (packet[0].toInt() and 0xf) * 4
        // Ensures the UDP header is present before reading the destination port.
        if (packet.size < ihl + 8) return null
        if ((packet[9].toInt() and 0xff) != 17) return null
        val dstPort = ((packet[ihl + 2].toInt() and 0xff) shl 8) or (packet[ihl + 3].toInt() and 0xff)
        if (dstPort != 53) return null

        // Bytes 16 to 19 hold the IPv4 destination address.
        val oldDst = packet.copyOfRange(16, 20)
        val oldDstStr = formatIpv4(oldDst) + ":53"
        // Resolvers that are not matched are forwarded as they are, with no log line.
        if (!shouldRewriteIpv4(oldDst)) return Result(packet, null)

        // Remember resolver by DNS transaction id for inbound restore.
        dnsTransactionId(packet, ihl)?.let { txId ->
            pendingRewrites[txId] = oldDst.copyOf()
        }

        // The rewrite works on a copy, so the input array keeps the original resolver.
        val out = packet.copyOf()
        defaultIpv4Dns.copyInto(out, 16)
        // Both checksums must be redone: the header checksum covers the address, and the UDP
        // checksum covers it through the pseudo header.
        updateIpv4HeaderChecksum(out, ihl)
        updateUdpChecksum(out, ihl)
        return Result(out, "[DNS] Rewrote resolver $oldDstStr -> 8.8.8.8:53")
    }

    private fun rewriteInboundIpv4Dns(packet: ByteArray): Result? {
        if (packet.size < 28) return null
        if ((packet[0].toInt() shr 4 and 0xf) != 4) return null
        val ihl = (packet[0].toInt() and 0xf) * 4
        if (packet.size < ihl + 8) return null
        if ((packet[9].toInt() and 0xff) != 17) return null
        val srcPort = ((packet[ihl].toInt() and 0xff) shl 8) or (packet[ihl + 1].toInt() and 0xff)
        if (srcPort != 53) return null

        // Bytes 12 to 15 hold the IPv4 source address.
        val responseSrc = packet.copyOfRange(12, 16)
        if (!responseSrc.contentEquals(defaultIpv4Dns)) return null

        val txId = dnsTransactionId(packet, ihl) ?: return null
        // The entry is removed, so each recorded id restores one reply only; a later query reusing
        // an id overwrites the earlier entry.
        val originalResolver = pendingRewrites.remove(txId) ?: return null

        val out = packet.copyOf()
        originalResolver.copyInto(out, 12)
        updateIpv4HeaderChecksum(out, ihl)
        updateUdpChecksum(out, ihl)
        val to = formatIpv4(responseSrc)
        val from = formatIpv4(originalResolver)
        return Result(out, "[DNS] Restored response $to -> $from:53 (txn=$txId)")
    }

    private fun dnsTransactionId(packet: ByteArray, ihl: Int): Int? {
        // The DNS message starts after the 8-byte UDP header, and its first two bytes are the
        // transaction id.
        val dnsStart = ihl + 8
        if (packet.size < dnsStart + 2) return null
        return ((packet[dnsStart].toInt() and 0xff) shl 8) or (packet[dnsStart + 1].toInt() and 0xff)
    }

    /**
     * Drops IPv6 packets and replies with ICMPv6 administratively-prohibited,
     * unless whitelist routing is off and IPv6 is the preferred IP type.
     */
    private fun dropIpv6(packet: ByteArray): Result? {
        if (packet.isEmpty()) return null
        if ((packet[0].toInt() shr 4 and 0xf) != 6) return null

        val whitelistRoutingEnabled = VpnStateHolder.whitelistRoutingEnabled.value
        val preferredIpType = VpnStateHolder.preferredIpType.value
        // IPv6 passes untouched only when whitelist routing is off and IPv6 is the preferred type.
        if (!whitelistRoutingEnabled && preferredIpType == "ipv6") return null

        // 40 bytes is the fixed IPv6 header; byte 6 is the next header and bytes 24 to 39 the
        // destination.
        val msg = if (packet.size >= 40) {
            val nh = packet[6].toInt() and 0xff
            val dst = try {
                InetAddress.getByAddress(packet.copyOfRange(24, 40)).hostAddress
            } catch (_: Exception) {
                "?"
            }
            "[DNS] Dropped IPv6 packet (nh=$nh) -> $dst (ICMP)"
        } else {
            "[DNS] Dropped IPv6 packet (len=${packet.size})"
        }
        val reply = IcmpPackets.unreachable(packet, IcmpPackets.Kind.AdministrativelyProhibited)
        // The empty packet means nothing is forwarded, while the ICMPv6 reply goes back into the
        // TUN.
        return Result(ByteArray(0), msg, reply)
    }

    private fun formatIpv4(ip: ByteArray): String =
        "${ip[0].toInt() and 0xff}.${ip[1].toInt() and 0xff}.${ip[2].toInt() and 0xff}.${ip[3].toInt() and 0xff}"

    private fun shouldRewriteIpv4(ip: ByteArray): Boolean {
        if (ip.size != 4) return false
        if (ip.contentEquals(defaultIpv4Dns)) return false
        val a = ip[0].toInt() and 0xff
        val b = ip[1].toInt() and 0xff
        if (a == 10) return true
        if (a == 172 && b in 16..31) return true
        if (a == 192 && b == 168) return true
        if (a == 127) return true
        if (a == 169 && b == 254) return true
        if (ip.contentEquals(altIpv4Dns)) return true
        return false
    }

    /**
     * The checksum field is zeroed so the new sum does not include the old value.
     */
    private fun updateIpv4HeaderChecksum(packet: ByteArray, ihl: Int) {
        packet[10] = 0
        packet[11] = 0
        val checksum = ipv4Checksum(packet, 0, ihl)
        packet[10] = (checksum shr 8).toByte()
        packet[11] = checksum.toByte()
    }

    /**
     * Ones' complement sum of 16-bit words, skipping the checksum word at offset 10; carries are
     * folded back, so 0x12345 becomes 0x2346 before inversion.
     */
    private fun ipv4Checksum(data: ByteArray, offset: Int, length: Int): Int {
        var sum = 0
        var i = offset
        while (i < offset + length - 1) {
            if (i == offset + 10) {
                i += 2
                continue
            }
            sum += ((data[i].toInt() and 0xff) shl 8) or (data[i + 1].toInt() and 0xff)
            i += 2
        }
        // An odd trailing byte is summed as the high byte of a word padded with zero.
        if ((length and 1) != 0) {
            val last = offset + length - 1
            if (last != offset + 10) {
                sum += (data[last].toInt() and 0xff) shl 8
            }
        }
        while (sum ushr 16 != 0) {
            sum = (sum and 0xffff) + (sum ushr 16)
        }
        return sum.inv() and 0xffff
    }

    private fun updateUdpChecksum(packet: ByteArray, ihl: Int) {
        // Zero out existing checksum before recomputing.
        packet[ihl + 6] = 0
        packet[ihl + 7] = 0

        // The UDP length is taken from the packet size, not from the UDP header's length field.
        val udpLength = packet.size - ihl
        if (udpLength < 8) return

        // IPv4 pseudo header: src(12-15) + dst(16-19) + protocol(9) + UDP length
        var sum = 0
        // The pseudo header adds the source and destination addresses, the protocol number and the
        // UDP length.
        for (i in 12 until 20 step 2) {
            sum += ((packet[i].toInt() and 0xff) shl 8) or (packet[i + 1].toInt() and 0xff)
        }
        sum += 17 // protocol = UDP
        sum += udpLength

        // UDP header + payload
        var i = ihl
        while (i < packet.size - 1) {
            sum += ((packet[i].toInt() and 0xff) shl 8) or (packet[i + 1].toInt() and 0xff)
            i += 2
        }
        // As with the IPv4 header, an odd final byte is padded with a zero low byte.
        if ((packet.size and 1) != 0) {
            sum += (packet.last().toInt() and 0xff) shl 8
        }

        while (sum ushr 16 != 0) {
            sum = (sum and 0xffff) + (sum ushr 16)
        }
        val checksum = sum.inv() and 0xffff
        if (checksum == 0) return // UDP over IPv4 allows 0 meaning no checksum
        packet[ihl + 6] = (checksum shr 8).toByte()
        packet[ihl + 7] = checksum.toByte()
    }
}
