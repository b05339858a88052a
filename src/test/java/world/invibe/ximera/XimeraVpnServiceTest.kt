/*
 * Robolectric tests that bring up the VPN service against local stubs for the control plane, data
 * plane, DoH resolver and TUN, plus a small web server and an echo server on a second loopback
 * address. The main test starts the service the way the app does, pushes hand-built IPv4 packets
 * into the TUN and reads the replies. It then changes settings while connected and stops the
 * service. Other tests cover an unknown token, route-exclusion arithmetic and the TCP NAT's
 * handling of data on SYN and FIN. The packet helpers write big-endian fields and leave checksums
 * to Ipv4Checksums.
 */
package world.invibe.ximera

import android.app.Application
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.net.tun.DnsOverHttps
import world.invibe.ximera.shared.net.tun.Ipv4Checksums
import world.invibe.ximera.shared.net.tun.TunTcpNat
import world.invibe.ximera.shared.util.AndroidSettings
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus
import world.invibe.ximera.stubs.ControlPlaneStub
import world.invibe.ximera.stubs.DataPlaneStub
import world.invibe.ximera.stubs.DohStub
import world.invibe.ximera.stubs.TunStub

/** The VPN as the app starts it: control plane, data plane, TUN, both directions, stop. */
@RunWith(RobolectricTestRunner::class)
class XimeraVpnServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var cp: ControlPlaneStub
    private lateinit var dp: DataPlaneStub
    private lateinit var doh: DohStub
    private lateinit var tun: TunStub
    private lateinit var web: HttpServer
    private lateinit var echo: ServerSocket

    @Before
    fun setUp() {
        AndroidSettings.setAppContext(app)
        // VPN consent already granted.
        ShadowVpnService.setPrepareResult(null)
        cp = ControlPlaneStub().start()
        cp.addToken("tok-1")
        // The data-plane stub is built from the control plane's lookup, and the control plane then
        // advertises it as the only server.
        dp = DataPlaneStub(DataPlaneStub.lookupIn(cp)).start()
        cp.setServers(listOf(dp.serverInfo()))
        doh = DohStub().start()
        // The resolver stub answers this name with the web host's address.
        doh.addRecord("example.test", "127.0.0.2")
        // 127.0.0.1 itself is the NAT's loop guard, so the "internet" host is 127.0.0.2.
        web = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0), 0)
        // Every path returns the same 200 body, whose text the TCP part of the test looks for.
        web.createContext("/") { ex ->
            val body = "hello from web".encodeToByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        web.start()
        // Both control-plane and DoH endpoints are redirected to the stubs through system
        // properties.
        System.setProperty(world.invibe.ximera.shared.Config.CONTROL_PLANE_URLS_PROPERTY, cp.url)
        System.setProperty(DnsOverHttps.ENDPOINTS_PROPERTY, doh.url)
        // The exit's TCP probe needs a host that answers: an echo server.
        echo = ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"))
        // A daemon accept loop in which each connection echoes its input until closed. The loop
        // ends once echo is closed in tearDown.
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { echo.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
        // Points the exit probe at the echo server.
        DataPlaneClient.exitProbeHost = "127.0.0.2"
        DataPlaneClient.exitProbePort = echo.localPort
        tun = TunStub().install()
        // Relay is turned on and the test token stored, so the start path finds a session.
        VpnStateHolder.setRelayEnabled(true)
        VpnStateHolder.setToken("tok-1")
        VpnStateHolder.updateStatus(VpnStatus.DISCONNECTED)
    }

    @After
    fun tearDown() {
        tun.close()
        // Removes the route the main test adds so that it does not carry into other tests.
        VpnStateHolder.removeExcludedRoute("203.0.113.0/24")
        web.stop(0)
        echo.close()
        listOf(doh, dp, cp).forEach { it.close() }
        System.clearProperty(DnsOverHttps.ENDPOINTS_PROPERTY)
        // Puts back the probe host and port values that setUp replaced.
        DataPlaneClient.exitProbeHost = "8.8.8.8"
        DataPlaneClient.exitProbePort = 443
    }

    @Test
    fun connectRelaysTcpAndDnsThenStops() {
        // connect records a start intent; the service is then built from that intent and its start
        // command is run by hand.
        assertTrue(VpnServiceStarter.connect(app, "tok-1"))
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(XimeraVpnService::class.java, start).create()
        service.startCommand(0, 1)
        awaitStatus(VpnStatus.CONNECTED)

        // An app opens TCP to the web host through the TUN and sends an HTTP request.
        val webIp = byteArrayOf(127, 0, 0, 2)
        val port = web.address.port
        // A SYN from the TUN-side client at sequence 1000.
        tun.send(tcp(webIp, port, seq = 1000, ack = 0, flags = SYN))
        // Waits for a packet whose flags byte has both the SYN and ACK bits (0x12). Its sequence
        // plus one is the next byte the test acknowledges.
        val synAck = tun.receive { isTcp(it) && it[33].toInt() and 0x12 == 0x12 }!!
        val serverSeq = u32(synAck, 24) + 1
        val request = "GET / HTTP/1.1\r\nHost: web\r\nConnection: close\r\n\r\n".encodeToByteArray()
        // The SYN used sequence 1000, so data starts at 1001.
        tun.send(tcp(webIp, port, seq = 1001, ack = serverSeq, flags = ACK or PSH, payload = request))
        val received = StringBuilder()
        while ("hello from web" !in received) {
            // The payload starts at byte 40: a 20-byte IP header plus a 20-byte TCP header without
            // options. The loop stops early if 10 s pass with no data packet.
            val p = tun.receive(10_000) { isTcp(it) && it.size > 40 } ?: break
            received.append(p.copyOfRange(40, p.size).decodeToString())
        }
        assertTrue(received.toString(), received.startsWith("HTTP/1.1 200") && "hello from web" in received)

        // A DNS query is answered (over HTTPS) back into the TUN from the resolver it was sent to.
        tun.send(dnsQuery("example.test"))
        // Matches a UDP packet (protocol 17) whose source port, at offset 20, is 53.
        val reply = tun.receive { it[9].toInt() == 17 && u16(it, 20) == 53 }!!
        // The reply's source address must be the resolver the query was addressed to, not the DoH
        // stub.
        assertEquals("8.8.8.8", InetAddress.getByAddress(reply.copyOfRange(12, 16)).hostAddress)
        // The last four bytes are the A record's data, which is the web host's address.
        assertTrue(reply.copyOfRange(reply.size - 4, reply.size).contentEquals(webIp))
        // Flushing first makes the session counters include the bytes just relayed.
        VpnStateHolder.flushSessionTraffic()
        assertTrue(VpnStateHolder.sessionBytesUp.value > 0 && VpnStateHolder.sessionBytesDown.value > 0)

        // A routing setting changed while connected rebuilds the TUN on the same session.
        VpnStateHolder.addExcludedRoute("203.0.113.0/24")
        val end = System.currentTimeMillis() + 5_000
        // Polls for up to 5 s for the TUN to be opened a second time.
        while (tun.opened < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(2, tun.opened)
        tun.send(dnsQuery("example.test"))
        assertTrue(tun.receive { it[9].toInt() == 17 } != null)
        assertEquals(VpnStatus.CONNECTED, VpnStateHolder.status.value)

        // Toggling SNI masquerade while connected reconnects with a new session.
        VpnStateHolder.setSniEnabled(!VpnStateHolder.sniEnabled.value)
        // The deadline reuses end, which gives up to 10 s more for a second issued session.
        while (cp.issuedSessions().size < 2 && System.currentTimeMillis() < end + 10_000) Thread.sleep(20)
        awaitStatus(VpnStatus.CONNECTED)
        assertEquals(2, cp.issuedSessions().size)

        VpnServiceStarter.disconnect(app)
        // Runs the stop intent on the same service instance.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals(VpnStatus.DISCONNECTED, VpnStateHolder.status.value)
        assertTrue(tun.closed)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun unknownTokenEndsInError() {
        val start = Intent(app, XimeraVpnService::class.java).setAction("world.invibe.ximera.START")
            .putExtra("token", "nope")
        Robolectric.buildService(XimeraVpnService::class.java, start).create().startCommand(0, 1)
        awaitStatus(VpnStatus.ERROR)
        // Authentication fails before any TUN is opened.
        assertEquals(0, tun.opened)
    }

    @Test
    fun excludedRoutesAreLeftOutOfTheTun() {
        val excluded = listOf("10.0.0.0/8", "192.168.1.7/24").map { XimeraVpnService.parseCidr(it)!! }
        val routes = XimeraVpnService.routesExcluding(32, excluded.map { it.first to it.second })
        val covered = routes.fold(BigInteger.ZERO) { sum, r -> sum + BigInteger.ONE.shiftLeft(32 - r.second) }
        // Each route (address, length) covers 2^(32 − length) addresses. Without overlaps, the
        // total must equal all IPv4 space minus a /8 (2^24) and a /24 (2^8). The host bits in the
        // second CIDR are ignored.
        assertEquals(BigInteger.ONE.shiftLeft(32) - BigInteger.ONE.shiftLeft(24) - BigInteger.ONE.shiftLeft(8), covered)
        val inside = XimeraVpnService.parseCidr("192.168.1.200")!!.first
        // No route may share its prefix with an address inside the excluded /24.
        assertTrue(routes.none { (a, len) -> a.shiftRight(32 - len) == inside.shiftRight(32 - len) })
    }

    @Test
    fun natForwardsDataCarriedBySynAndFinOnce() = runBlocking {
        val nat = TunTcpNat { 7 }
        val ip = byteArrayOf(127, 0, 0, 2)
        val syn = nat.handleOutbound(tcp(ip, 80, seq = 100, ack = 0, flags = SYN, payload = "ab".encodeToByteArray()))
        // Data on the SYN is forwarded once, behind the SOCKS-style destination header.
        assertArrayEquals(TunTcpNat.socksHeader(ip, 80) + "ab".encodeToByteArray(), syn.l4!!.payload)
        // The SYN,ACK acks the data too, so the client does not send it again.
        assertEquals(103L, u32(syn.tunReplies.single(), 28))
        val fin = nat.handleOutbound(tcp(ip, 80, seq = 103, ack = 1, flags = FIN or ACK, payload = "cd".encodeToByteArray()))
        // Data on the FIN is forwarded as plain payload with no header.
        assertEquals("cd", fin.l4!!.payload.decodeToString())
    }

    private fun awaitStatus(status: VpnStatus) {
        // Polls every 50 ms for up to 30 s, then asserts, so a timeout fails showing the last
        // status.
        val end = System.currentTimeMillis() + 30_000
        while (VpnStateHolder.status.value != status && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(status, VpnStateHolder.status.value)
    }

    /**
     * At least an IP and a TCP header, with protocol 6 in byte 9.
     */
    private fun isTcp(p: ByteArray) = p.size >= 40 && p[9].toInt() == 6

    /**
     * The source port is 40000, 0x50 sets a 5-word (20-byte) TCP header, and the window is 65535.
     */
    private fun tcp(dst: ByteArray, port: Int, seq: Long, ack: Long, flags: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        val p = ipv4(6, dst, 20 + payload.size)
        put16(p, 20, 40000); put16(p, 22, port)
        put32(p, 24, seq); put32(p, 28, ack)
        p[32] = 0x50; p[33] = flags.toByte(); put16(p, 34, 65535)
        payload.copyInto(p, 40)
        return Ipv4Checksums.fix(p)
    }

    private fun dnsQuery(name: String): ByteArray {
        // Each label is written as its length byte followed by its text, and the name ends with a
        // zero byte.
        val qname = name.split('.').flatMap { listOf(it.length.toByte()) + it.encodeToByteArray().toList() } + 0
        // Header id 0x1234, the recursion-desired flag and one question; the question ends with
        // type A and class IN.
        val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + qname.toByteArray() + byteArrayOf(0, 1, 0, 1)
        val p = ipv4(17, byteArrayOf(8, 8, 8, 8), 8 + dns.size)
        // UDP from source port 5353 to port 53. The UDP length field covers the 8-byte UDP header
        // plus the DNS message.
        put16(p, 20, 5353); put16(p, 22, 53); put16(p, 24, 8 + dns.size)
        dns.copyInto(p, 28)
        return Ipv4Checksums.fix(p)
    }

    private fun ipv4(proto: Int, dst: ByteArray, l4Len: Int) = ByteArray(20 + l4Len).also {
        // 0x45 is IPv4 with a 5-word header. Total length, TTL 64 and protocol are set, and the
        // source is a fixed TUN-side address.
        it[0] = 0x45; put16(it, 2, it.size); it[8] = 64; it[9] = proto.toByte()
        byteArrayOf(10, 8, 0, 2).copyInto(it, 12); dst.copyInto(it, 16)
    }

    private fun put16(b: ByteArray, o: Int, v: Int) { b[o] = (v shr 8).toByte(); b[o + 1] = v.toByte() }
    /**
     * Writes the high 16 bits and then the low 16 bits, big-endian.
     */
    private fun put32(b: ByteArray, o: Int, v: Long) { put16(b, o, (v shr 16).toInt()); put16(b, o + 2, v.toInt()) }
    private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
    /**
     * An unsigned 32-bit read into a Long, so sequence numbers above 2^31 stay positive.
     */
    private fun u32(b: ByteArray, o: Int) = (u16(b, o).toLong() shl 16) or u16(b, o + 2).toLong()

    private companion object {
        // TCP flag bits as they appear in the flags byte at offset 33.
        const val FIN = 0x01
        const val SYN = 0x02
        const val PSH = 0x08
        const val ACK = 0x10
    }
}
