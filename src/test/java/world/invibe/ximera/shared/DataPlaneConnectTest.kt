/*
 * Starts XimeraClient against a ControlPlaneStub and one or more DataPlaneStub servers, then
 * fetches a page from a local HttpServer through the client's SOCKS5 port to prove the tunnel
 * carries traffic. setUp builds the shared state every test needs: the control-plane URL property,
 * a token, and TCP and UDP echo servers that the DataPlaneClient exit probes are pointed at.
 * connect publishes the started stubs' ServerInfo to the control plane before the client's start
 * runs, and start either returns connected or throws. Every client, stub and socket is collected
 * so tearDown can stop clients before closing what they use.
 */
package world.invibe.ximera.shared

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.toByteArray
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.invibe.ximera.shared.net.ConnectRace
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.net.readOptionalServerCcs
import world.invibe.ximera.shared.protocol.HandshakeAuth
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.SessionControl
import world.invibe.ximera.shared.util.AndroidSettings
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus
import world.invibe.ximera.stubs.ControlPlaneStub
import world.invibe.ximera.stubs.DataPlaneStub

/** XimeraClient.start against the control- and data-plane stand-ins, then HTTP through its SOCKS5 port. */
@RunWith(RobolectricTestRunner::class)
class DataPlaneConnectTest {
    /**
     * Body served by the local web server; a fetch that returns it proves the request went through
     * the tunnel to that host.
     */
    private val page = "page from 127.0.0.3"
    private val closeables = mutableListOf<AutoCloseable>()
    private val clients = mutableListOf<XimeraClient>()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; tearDown
     * cancels the whole scope after the clients stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var cp: ControlPlaneStub
    private lateinit var web: HttpServer

    @Before
    fun setUp() {
        AndroidSettings.setAppContext(ApplicationProvider.getApplicationContext())
        // Empties the remembered last server in the shared VpnStateHolder, so a previous test's
        // choice doesn't carry over.
        VpnStateHolder.setLastServer("", 0, 0)
        // The working URL is kept by the ControlPlaneClient object across tests; resetting it
        // makes the client use the stub URL set just below.
        ControlPlaneClient.resetWorkingUrl()
        cp = ControlPlaneStub().start().also { it.addToken("tok"); closeables += it }
        System.setProperty(Config.CONTROL_PLANE_URLS_PROPERTY, cp.url)
        // Port 0 takes a free port on its own loopback address; getThroughSocks reads the port
        // back from web.address.
        web = HttpServer.create(InetSocketAddress("127.0.0.3", 0), 0).apply {
            createContext("/") { ex ->
                val b = page.encodeToByteArray()
                ex.sendResponseHeaders(200, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            start()
        }
        // The exit probes (TCP ClientHello, UDP DNS query) go to echo servers on this machine.
        val loopback = InetAddress.getByName("127.0.0.1")
        val tcpEcho = ServerSocket(0, 5, loopback).also { closeables += it }
        thread(isDaemon = true) {
            while (true) {
                // accept throws once tearDown closes the socket, and the null result ends the loop
                // through break.
                val s = runCatching { tcpEcho.accept() }.getOrNull() ?: break
                // Each connection gets its own daemon thread that copies input back to output
                // until the peer closes.
                thread(isDaemon = true) { runCatching { s.getInputStream().copyTo(s.getOutputStream()) } }
            }
        }
        val udpEcho = DatagramSocket(0, loopback).also { closeables += it }
        thread(isDaemon = true) {
            val p = DatagramPacket(ByteArray(2048), 2048)
            // receive shrinks p.length to the datagram's size, so it is reset to 2048 before the
            // next receive; the loop ends when the closed socket makes receive throw.
            while (runCatching { udpEcho.receive(p); udpEcho.send(p) }.isSuccess) p.length = 2048
        }
        // These are global fields, so the probes go to the echo servers for every test in the
        // class.
        DataPlaneClient.exitProbeHost = "127.0.0.1"
        DataPlaneClient.exitProbePort = tcpEcho.localPort
        DataPlaneClient.udpProbePort = udpEcho.localPort
    }

    @After
    fun tearDown() {
        // Clients stop first so their connections and the SOCKS port are released before the scope
        // and the servers go away.
        clients.forEach { it.stop() }
        scope.cancel()
        web.stop(0)
        // runCatching keeps one failing close from skipping the rest.
        closeables.forEach { runCatching { it.close() } }
    }

    private fun dataPlane(stub: DataPlaneStub) = stub.start().also { closeables += it }

    /**
     * The relay flag and the roster are set before the client is built, so start connects with
     * them.
     */
    private fun connect(relay: Boolean, vararg servers: ServerInfo) {
        VpnStateHolder.setRelayEnabled(relay)
        cp.setServers(servers.toList())
        val client = XimeraClient(listOf(cp.url), "tok").also { clients += it }
        runBlocking { client.start(scope) }
    }

    private fun getThroughSocks(): String {
        val url = URL("http://127.0.0.3:${web.address.port}/")
        // Port 1080 is where the client's SOCKS5 listener is expected; the HTTP request is carried
        // through it.
        val conn = url.openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 1080))) as HttpURLConnection
        // Bounds the read so a stalled tunnel fails the test instead of hanging it.
        conn.readTimeout = 10_000
        return conn.inputStream.use { it.readBytes().decodeToString() }
    }

    @Test
    fun stealthViaRelayAndPlainUdpCarryHttpAndKickEndsInError() {
        // The exit resolves sessions through the control-plane stub's lookup, so it accepts the
        // sessions that control plane issued.
        val exit = dataPlane(DataPlaneStub(DataPlaneStub.lookupIn(cp)))
        // The relay forwards to the exit's TCP port and listens on its own loopback address.
        val relay = dataPlane(DataPlaneStub(DataPlaneStub.lookupIn(cp), exit.tcpPort, "127.0.0.2"))
        connect(relay = true, exit.serverInfo(relay = relay))
        assertEquals(page, getThroughSocks())
        assertTrue("ticket" in exit.handshakes)
        // The first client is stopped before the second connects, which also frees the SOCKS port.
        clients.removeAt(0).stop()

        connect(relay = false, exit.serverInfo())
        assertEquals(page, getThroughSocks())
        // Kicks the most recent session issued by the control plane, which belongs to the second
        // client.
        assertTrue(exit.kick(cp.issuedSessions().last().connId))
        val deadline = System.currentTimeMillis() + 5_000
        // The kick is recorded before the client stops and reports ERROR.
        while (VpnStateHolder.sessionKickCode.value == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Both waits share one five-second deadline.
        while (VpnStateHolder.status.value != VpnStatus.ERROR && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(VpnStatus.ERROR, VpnStateHolder.status.value)
        assertEquals(SessionControl.REASON_CONNECTION_LIMIT, VpnStateHolder.sessionKickCode.value)
        // Either form of the user message is accepted, as the test does not fix which flag the
        // client passes.
        assertTrue(VpnStateHolder.disconnectReason.value in listOf(SessionControl.userMessage(false), SessionControl.userMessage(true)))
    }

    @Test
    fun rejectedTicketHandshakeFallsBackToRegistration() {
        val lookup = DataPlaneStub.lookupIn(cp)
        // Every lookup answers with a changed ticket, so the ticket handshake is rejected and the
        // client must bind a registered session instead.
        val exit = dataPlane(DataPlaneStub({ key -> lookup(key)?.copy(ticket = "revoked") }))
        connect(relay = true, exit.serverInfo())
        // Order matters: the rejected ticket attempt comes before the bind.
        assertEquals(listOf("rejected", "bind"), exit.handshakes.toList())
        // Exactly one registration, for the session the control plane issued last.
        assertEquals(listOf(cp.issuedSessions().last().sessionId), exit.registrations.toList())
        assertEquals(page, getThroughSocks())
    }

    @Test
    fun whenEveryAttemptFailsTheLastRealErrorSurfaces() {
        // Opening and closing a socket yields a port number that nothing listens on.
        val closed = ServerSocket(0).use { it.localPort }
        // The second exit (raced with its dead relay) answers the ClientHello with HTTP, as a wrong upstream would.
        val notTls = ServerSocket(0, 5, InetAddress.getByName("127.0.0.5")).also { closeables += it }
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { notTls.accept() }.getOrNull() ?: break
                // Writes the reply and closes without reading the ClientHello.
                s.use { it.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".encodeToByteArray()) }
            }
        }
        // Both servers fail: the first refuses connections, and the second's relay is on a closed
        // port while its exit replies with plain HTTP.
        val e = assertThrows(Exception::class.java) {
            connect(
                true,
                ServerInfo("127.0.0.1", closed, "A", tcpPort = closed),
                ServerInfo("127.0.0.5", closed, "B", notTls.localPort, 1, "127.0.0.6", closed),
            )
        }
        // The error raised is the failed record-type check on the HTTP reply, not a refusal, so
        // the real cause wins over the refused attempts.
        assertTrue(e.message, e.message!!.contains("handshake response record type"))
    }

    @Test
    fun raceWithAHungAttemptFailsAtItsTimeout() {
        val outcome = runBlocking {
            // withTimeoutOrNull gives null if the race hangs past five seconds, which fails the
            // assertion below.
            withTimeoutOrNull(5_000) {
                // One attempt never finishes and the other fails at once; with a 200 ms limit the
                // race must end in a timeout rather than wait on the hung attempt.
                runCatching { ConnectRace.firstSuccess<Int>("hung | refused", 200, {}, listOf({ awaitCancellation() }, { error("refused") })) }
            }
        }
        // A TimeoutCancellationException here comes from the race's own timeout, as a null outcome
        // would mean the race never ended.
        assertTrue(outcome?.exceptionOrNull() is TimeoutCancellationException)
    }

    @Test
    fun handshakeRecordsKeepTheirFraming() = runBlocking {
        // A record in place of the optional CCS is left whole for the next read.
        val appData = byteArrayOf(23, 3, 3, 0, 2, 7, 9)
        val channel = ByteReadChannel(appData)
        // Returns false because the record is not a CCS, and must leave it unconsumed.
        assertFalse(readOptionalServerCcs(channel))
        assertArrayEquals(appData, channel.toByteArray())
        // Ticket early data carries the length-prefixed ticket frame.
        val record = HandshakeAuth.wrapTicketEarlyData("tkt")
        // Skipping the five-byte TLS record header leaves exactly the ticket frame.
        assertArrayEquals(HandshakeAuth.encodeTicketFrame("tkt"), record.copyOfRange(5, record.size))
    }
}
