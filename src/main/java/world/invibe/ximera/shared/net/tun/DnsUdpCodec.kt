package world.invibe.ximera.shared.net.tun

/**
 * Parses UDP DNS queries from raw IPv4 frames read off the TUN and builds DNS-response
 * IPv4 frames to write back. IPv6 is not handled.
 */
object DnsUdpCodec {
    fun isUdpDnsQuery(packet: ByteArray): Boolean {
        // 28 bytes is a minimal 20-byte IPv4 header plus the 8-byte UDP header.
        if (packet.size < 28) return false
        val version = (packet[0].toInt() shr 4) and 0xF
        if (version != 4) return false
        val ihl = (packet[0].toInt() and 0xF) * 4
        // ihl + 12 covers the UDP header and the first 4 DNS header bytes, so the DNS flags at ihl
        // + 10 can be read.
        if (ihl < 20 || packet.size < ihl + 12) return false
        if ((packet[9].toInt() and 0xFF) != 17) return false // UDP
        val dstPort = u16(packet, ihl + 2)
        if (dstPort != 53) return false
        val qrFlag = (u16(packet, ihl + 10) and 0x8000) != 0
        return !qrFlag
    }

    fun dnsPayload(packet: ByteArray): ByteArray? {
        if (packet.size < 28) return null
        val version = (packet[0].toInt() shr 4) and 0xF
        // Only IPv4 frames carry a header layout we can parse here.
        if (version != 4) return null
        val ihl = (packet[0].toInt() and 0xF) * 4
        if (ihl < 20 || packet.size < ihl + 8) return null
        // The UDP length field is not consulted, so any trailing bytes of the frame become part of
        // the payload.
        return packet.copyOfRange(ihl + 8, packet.size)
    }

    /** Build an IPv4/UDP reply with src and dst swapped from [query], payload = [dnsMessage]. */
    fun buildUdpReply(query: ByteArray, dnsMessage: ByteArray): ByteArray? {
        if (dnsMessage.isEmpty()) return null
        if (query.size < 28) return null
        if ((query[0].toInt() shr 4) and 0xF != 4) return null
        val ihl = (query[0].toInt() and 0xF) * 4
        if (ihl < 20 || query.size < ihl + 8) return null

        val srcPort = u16(query, ihl)
        val dstPort = u16(query, ihl + 2)

        val totalLen = ihl + 8 + dnsMessage.size
        // IPv4 total length is a 16-bit field.
        if (totalLen > 0xFFFF) return null

        val out = ByteArray(totalLen)
        // The query's IP header is reused, options included. Only total length, TTL and the
        // addresses are rewritten.
        query.copyInto(out, 0, 0, ihl)
        out[2] = (totalLen shr 8).toByte(); out[3] = totalLen.toByte()
        out[8] = 64

        // Swap src/dst addresses.
        query.copyInto(out, 12, 16, 20)
        query.copyInto(out, 16, 12, 16)

        // UDP header.
        out[ihl]     = (dstPort shr 8).toByte(); out[ihl + 1] = dstPort.toByte()
        out[ihl + 2] = (srcPort shr 8).toByte(); out[ihl + 3] = srcPort.toByte()
        val udpLen = 8 + dnsMessage.size
        out[ihl + 4] = (udpLen shr 8).toByte(); out[ihl + 5] = udpLen.toByte()
        // The UDP checksum bytes (ihl+6..7) are still zero when Ipv4Checksums.fix runs.
        dnsMessage.copyInto(out, ihl + 8, 0)

        return Ipv4Checksums.fix(out)
    }

    private fun u16(packet: ByteArray, off: Int): Int =
        ((packet[off].toInt() and 0xFF) shl 8) or (packet[off + 1].toInt() and 0xFF)
}
