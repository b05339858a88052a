/*
 * Decides whether an inbound packet is useful. It must be IPv4 with a valid header length and then
 * hold either a full 20-byte TCP header or an 8-byte UDP header whose source or destination port
 * is 53.
 */
package world.invibe.ximera.shared.net.tun

/** Lightweight IPv4 packet classification (useful TCP/DNS only). */
object TunPacketClassify {

    fun isUsefulInbound(packet: ByteArray): Boolean {
        if (packet.size < 20) return false
        val version = packet[0].toInt() shr 4 and 0xf
        if (version != 4) return false
        val proto = packet[9].toInt() and 0xff
        val ihl = (packet[0].toInt() and 0xf) * 4
        if (ihl < 20 || packet.size < ihl) return false
        return when (proto) {
            6 -> packet.size >= ihl + 20
            17 -> packet.size >= ihl + 8 && (readUint16(packet, ihl) == 53 || readUint16(packet, ihl + 2) == 53)
            else -> false
        }
    }

    private fun readUint16(data: ByteArray, o: Int): Int =
        ((data[o].toInt() and 0xff) shl 8) or (data[o + 1].toInt() and 0xff)
}
