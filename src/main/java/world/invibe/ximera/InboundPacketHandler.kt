/*
 * Delivers one payload from the data plane to the TUN device. Connection id 0 payloads are passed
 * to the HTTP/3 probe, may have a DNS response rewritten, are checked against the routing rules,
 * and are then written as one packet. Any other id goes through the TCP NAT, which turns the
 * payload into zero or more TUN packets. The shared counter limits receive logging to the first 15
 * packets across both branches. Every packet written is added to the session's downstream traffic.
 */
package world.invibe.ximera

import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import world.invibe.ximera.shared.net.tun.Http3PathProbe
import world.invibe.ximera.shared.net.tun.TunTcpNat
import world.invibe.ximera.shared.protocol.RoutingRule
import world.invibe.ximera.TunWriter.writeToTun
import world.invibe.ximera.shared.viewmodel.VpnStateHolder

internal suspend fun inboundPacketHandler(
    tcpNat: TunTcpNat,
    inboundCount: Ref.IntRef,
    http3: Http3PathProbe,
    service: XimeraVpnService,
    rules: List<RoutingRule>,
    tunLock: Any,
    tunOut: FileOutputStream,
    connId: Int,
    data: ByteArray,
) {
    try {
        when (connId) {
            // Connection id 0 carries raw datagrams; other ids belong to TCP NAT connections.
            0 -> {
                http3.observeInbound(data)
                // The counter only goes up inside the log message, so it stops at 15 and no later
                // packets are logged.
                if (inboundCount.element < 15) {
                    val dns = DnsPacketRewrite.dnsResponseSummary(data)
                    val dnsSuffix = if (dns != null) " DNS[$dns]" else ""
                    android.util.Log.i(
                        "XimeraVpn",
                        "[RX] pkt #${++inboundCount.element} ${service.describePacket(data)}$dnsSuffix",
                    )
                }
                // From here on, the rewritten packet is the one that is intercepted, written and
                // counted, not the original data.
                val result = DnsPacketRewrite.rewriteInboundDnsResponse(data)
                val finalPacket = result.packet
                result.logLine?.let { line ->
                    if (service.loggedDnsRewrites.add(line)) {
                        android.util.Log.i("XimeraVpn", line)
                    }
                }
                service.interceptDnsResponse(finalPacket, rules)
                writeToTun(tunLock, tunOut, finalPacket)
                VpnStateHolder.addSessionTraffic(down = finalPacket.size.toLong())
            }
            else -> {
                // A null result drops the payload without writing anything.
                val tunPackets = tcpNat.handleInbound(connId, data) ?: return
                // An empty packet list is neither logged nor counted toward the limit of 15.
                if (inboundCount.element < 15 && tunPackets.isNotEmpty()) {
                    inboundCount.element++
                    android.util.Log.i(
                        "XimeraVpn",
                        "[RX] TCP NAT connId=$connId ${data.size}B → ${tunPackets.size} pkt",
                    )
                }
                for (pkt in tunPackets) {
                    writeToTun(tunLock, tunOut, pkt)
                    VpnStateHolder.addSessionTraffic(down = pkt.size.toLong())
                }
            }
        }
    } catch (e: Exception) {
        // per-packet errors must not crash the receive loop.
    }
}
