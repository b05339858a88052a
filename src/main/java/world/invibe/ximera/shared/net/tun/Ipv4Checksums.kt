/*
 * Copies an IPv4 packet cut to its declared total length, then rewrites the length field and the
 * header checksum. For unfragmented TCP (6) or UDP (17) packets it also rewrites the transport
 * checksum over the pseudo-header and segment. Input that is too short, not version 4, or has an
 * invalid header length is returned unchanged, without a copy.
 */
package world.invibe.ximera.shared.net.tun

/**
 * Normalizes raw IPv4 packets: truncates them to the IP total length and recomputes
 * the header + TCP/UDP checksums (the latter only on packets that are not fragments).
 */
object Ipv4Checksums {

    fun fix(packet: ByteArray): ByteArray {
        if (packet.size < 20) return packet
        val b0 = packet[0].toInt() and 0xff
        if ((b0 shr 4) != 4) return packet
        val ihl = (b0 and 0x0f) * 4
        if (ihl < 20 || packet.size < ihl) return packet
        val totalLen = ((packet[2].toInt() and 0xff) shl 8) or (packet[3].toInt() and 0xff)
        // A total length of zero or beyond the buffer falls back to the buffer size, so a
        // 1500-byte buffer that declares 60 keeps 60 bytes.
        val real = if (totalLen in 1..packet.size) totalLen else packet.size
        if (real < ihl) return packet
        val pkt = packet.copyOf(real)
        pkt[2] = (real shr 8).toByte()
        pkt[3] = real.toByte()
        // This runs after the length rewrite because those bytes are covered by the header
        // checksum.
        writeIpv4HeaderChecksum(pkt, ihl)
        // A fragment (More Fragments set or a non-zero offset) holds only part of the segment, so
        // its transport checksum is left as it is.
        if ((pkt[6].toInt() and 0x3f) != 0 || pkt[7].toInt() != 0) return pkt
        val proto = pkt[9].toInt() and 0xff
        when (proto) {
            6 -> writeTransportChecksum(pkt, ihl, 6)
            17 -> writeTransportChecksum(pkt, ihl, 17)
        }
        return pkt
    }

    internal fun writeIpv4HeaderChecksum(packet: ByteArray, ihl: Int) {
        packet[10] = 0
        packet[11] = 0
        val csum = IcmpPackets.internetChecksum(packet, 0, ihl)
        packet[10] = (csum shr 8).toByte()
        packet[11] = csum.toByte()
    }

    private fun writeTransportChecksum(packet: ByteArray, ihl: Int, protocol: Int) {
        val segLen = packet.size - ihl
        val csumOff = when (protocol) {
            6 -> {
                if (segLen < 20) return
                ihl + 16
            }
            17 -> {
                if (segLen < 8) return
                ihl + 6
            }
            else -> return
        }
        if (packet.size < csumOff + 2) return
        packet[csumOff] = 0
        packet[csumOff + 1] = 0
        var sum = 0
        // The pseudo-header is the source and destination addresses at bytes 12 to 19, followed by
        // the protocol and the segment length.
        for (i in 12 until 20 step 2) {
            sum += ((packet[i].toInt() and 0xff) shl 8) or (packet[i + 1].toInt() and 0xff)
        }
        sum += protocol
        sum += segLen
        var i = ihl
        val end = packet.size
        while (i < end - 1) {
            sum += ((packet[i].toInt() and 0xff) shl 8) or (packet[i + 1].toInt() and 0xff)
            i += 2
        }
        // An odd final byte is summed as the high byte of a zero-padded word.
        if (i < end) {
            sum += (packet[i].toInt() and 0xff) shl 8
        }
        while (sum ushr 16 != 0) {
            sum = (sum and 0xffff) + (sum ushr 16)
        }
        val csum = sum.inv() and 0xffff
        // Zero and 0xffff are equal in ones' complement, and UDP reserves zero to mean no
        // checksum.
        val written = if (csum == 0) 0xffff else csum
        packet[csumOff] = (written shr 8).toByte()
        packet[csumOff + 1] = written.toByte()
    }
}
