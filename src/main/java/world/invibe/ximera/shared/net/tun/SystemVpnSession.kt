/*
 * A session that accepts injected inbound packets, reports packet counters that default to zero,
 * and can be closed.
 */
package world.invibe.ximera.shared.net.tun

interface SystemVpnSession {
    fun injectInbound(packet: ByteArray)

    fun close()

    fun inboundPacketCount(): Int = 0

    fun inboundUsefulPacketCount(): Int = inboundPacketCount()

    fun outboundPacketCount(): Int = 0

    suspend fun onL4Inbound(connId: Int, data: ByteArray): Boolean = false
}
