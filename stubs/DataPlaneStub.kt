// A stand-in for the Ximera data plane (exit or relay), used by runs and tests. On 127.0.0.1 it
// answers the masquerade TLS handshake the app's DataPlaneClient checks (ServerHello echoing the
// session id with the connId, cipher 0x1301, CCS, Finished), accepts ticket and bind-PSK
// identities, takes POST /sessions registrations on the API port (UDP port + 1), serves the
// plain UDP mode, decrypts and encrypts frames with the app's own CryptoManager, and relays TCP
// streams (connId != 0, destination in the first frame) and raw IPv4 UDP datagrams (connId 0)
// to loopback destinations only. In relay mode it only pipes TCP to an exit. A test can send the
// connection-limit kick frame.
package world.invibe.ximera.stubs

import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.crypto.CryptoRegistrationKeys
import world.invibe.ximera.shared.protocol.HandshakeAuth
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.SessionControl
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.protocol.TlsWire

/**
 * `DataPlaneStub(lookup).start()`: [lookup] maps a sessionId or a decimal connId to the session
 * the control plane issued (null when unknown); POST /sessions registrations add keys of their
 * own. `DataPlaneStub(lookup, exit.tcpPort, "127.0.0.2")` is a relay in front of that exit.
 * Put it in a catalog with [serverInfo].
 */
class DataPlaneStub(
    private val lookup: (String) -> SessionParameters?,
    private val relayToTcpPort: Int? = null,
    /** Loopback address to listen on; a relay needs one other than its exit's to be tried. */
    val host: String = "127.0.0.1",
) : AutoCloseable {

    private class Session(val params: SessionParameters, val crypto: CryptoManager) {
        val links = CopyOnWriteArrayList<Link>()
        val streams = ConcurrentHashMap<Int, Socket>()
    }

    /** One way back to the client: a TLS-masqueraded TCP connection or its UDP address. */
    private inner class Link(val session: Session, val tcpOut: OutputStream?, val udpPeer: SocketAddress?) {
        val maxChunk = if (tcpOut != null) TlsWire.MAX_L4_PLAINTEXT else 1200

        fun send(streamId: Int, payload: ByteArray) {
            val enc = runBlocking { session.crypto.encryptPacket(payload, streamId) }
            synchronized(this) {
                if (tcpOut != null) {
                    tcpOut.write(TlsWire.buildTlsAppDataRecord(TlsWire.recordBody(enc) ?: enc))
                    tcpOut.flush()
                } else {
                    val wire = TlsWire.padWirePayload(enc)
                    udp?.send(DatagramPacket(wire, wire.size, udpPeer))
                }
            }
        }
    }

    private var tcpServer: ServerSocket? = null
    private var udp: DatagramSocket? = null
    private var api: HttpServer? = null
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "dp-stub").apply { isDaemon = true } }
    private val sessions = ConcurrentHashMap<Int, Session>()
    private val registered = ConcurrentHashMap<Int, Session>()
    private val json = Json { ignoreUnknownKeys = true }

    /** How each TCP handshake ended: "ticket", "bind" or "rejected". */
    val handshakes = CopyOnWriteArrayList<String>()
    /** Session ids registered through POST /sessions. */
    val registrations = CopyOnWriteArrayList<String>()

    val tcpPort: Int get() = tcpServer?.localPort ?: error("not started")
    val udpPort: Int get() = udp?.localPort ?: error("not started")
    val apiPort: Int get() = udpPort + 1

    fun start(): DataPlaneStub {
        val loopback = InetAddress.getByName(host)
        tcpServer = ServerSocket(0, 50, loopback)
        if (relayToTcpPort == null) {
            // The app finds the API at UDP port + 1, so both must be free together.
            while (api == null) {
                val u = DatagramSocket(InetSocketAddress(loopback, 0))
                try {
                    api = HttpServer.create(InetSocketAddress(loopback, u.localPort + 1), 0)
                    udp = u
                } catch (_: java.io.IOException) {
                    u.close()
                }
            }
            api!!.executor = pool
            api!!.createContext("/sessions") { ex ->
                val status = try {
                    if (ex.requestMethod == "POST") register(ex.requestBody.readBytes().decodeToString()) else 405
                } catch (_: Exception) {
                    400
                }
                val body = (if (status == 201) "{\"ok\":true}" else "{\"ok\":false}").encodeToByteArray()
                ex.sendResponseHeaders(status, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            api!!.start()
            thread(isDaemon = true, name = "dp-stub-udp") { udpLoop() }
        }
        thread(isDaemon = true, name = "dp-stub-accept") {
            while (true) {
                val s = try { tcpServer!!.accept() } catch (_: Exception) { break }
                pool.execute { if (relayToTcpPort != null) relay(s, relayToTcpPort) else serveTcp(s) }
            }
        }
        return this
    }

    /** Catalog entry for this exit, optionally fronted by [relay]. */
    fun serverInfo(location: String = "Local", relay: DataPlaneStub? = null): ServerInfo = ServerInfo(
        address = host,
        port = udpPort,
        location = location,
        tcpPort = tcpPort,
        relayAddress = relay?.host,
        relayTcpPort = relay?.tcpPort,
    )

    /** Sends the connection-limit kick to every live link of session [connId]; false when none. */
    fun kick(connId: Int): Boolean {
        val links = sessions[connId]?.links.orEmpty()
        links.forEach { runCatching { it.send(SessionControl.CONN_KICK, SessionControl.REASON_CONNECTION_LIMIT.encodeToByteArray()) } }
        return links.isNotEmpty()
    }

    override fun close() {
        runCatching { tcpServer?.close() }
        runCatching { udp?.close() }
        api?.stop(0)
        sessions.values.forEach { s -> s.streams.values.forEach { runCatching { it.close() } } }
        pool.shutdownNow()
    }

    // ── Sessions ──

    private fun register(body: String): Int {
        val o = json.parseToJsonElement(body).jsonObject
        val sessionId = o.getValue("sessionId").jsonPrimitive.content
        val connId = o.getValue("connId").jsonPrimitive.int
        val keys = CryptoRegistrationKeys(
            o.getValue("keyLen").jsonPrimitive.content,
            o.getValue("keyData").jsonPrimitive.content,
            o.getValue("keyPad").jsonPrimitive.content,
        )
        val params = SessionParameters(sessionId, connId, ByteArray(0), server = ServerInfo("127.0.0.1", udpPort, ""))
        val session = Session(params, CryptoManager.fromRegistrationKeys(params, keys))
        registered[connId] = session
        sessions[connId] = session
        registrations += sessionId
        return 201
    }

    /** Registered keys first; otherwise the control plane's session when [ticket] is its ticket. */
    private fun sessionFor(connId: Int, ticket: String?): Session? {
        registered[connId]?.let { return it }
        val p = lookup(connId.toString()) ?: return null
        if (ticket == null || p.ticket != ticket) return null
        return sessions.getOrPut(connId) { Session(p, CryptoManager(p)) }
    }

    // ── TCP (masquerade TLS) ──

    private fun serveTcp(socket: Socket) {
        socket.use { s ->
            val input = DataInputStream(s.getInputStream())
            val out = s.getOutputStream()
            val hello = readClientHello(input)
            val identity = pskIdentity(hello) ?: return
            s.soTimeout = 300
            val ticket = try {
                val len = input.readUnsignedShort()
                ByteArray(len).also { input.readFully(it) }.decodeToString()
            } catch (_: SocketTimeoutException) {
                null
            }
            s.soTimeout = 0
            val session = when (identity.firstOrNull()) {
                HandshakeAuth.PSK_BIND_VERSION -> sessionFor(int(identity, 1), ticket)
                    ?.takeIf { it.crypto.verifyPskIdentity(identity) }
                HandshakeAuth.PSK_TICKET_VERSION -> identity.copyOfRange(1, identity.size).decodeToString().let { t ->
                    lookup(t)?.takeIf { it.ticket == t }?.let { p -> sessionFor(p.connId, t) }
                }
                else -> null
            }
            if (session == null) {
                handshakes += "rejected"
                out.write(byteArrayOf(21, 3, 3, 0, 2, 2, 40)) // fatal handshake_failure alert
                out.flush()
                return
            }
            handshakes += if (registered[session.params.connId] === session) "bind" else "ticket"
            out.write(serverHello(clientSessionId(hello), session.params.connId))
            out.write(byteArrayOf(20, 3, 3, 0, 1, 1))
            val finished = byteArrayOf(20, 0, 0, 32) + Random.nextBytes(32)
            out.write(byteArrayOf(22, 3, 3, 0, finished.size.toByte()) + finished)
            out.flush()
            val link = Link(session, out, null)
            session.links += link
            try {
                val header = ByteArray(5)
                while (true) {
                    input.readFully(header)
                    val body = ByteArray(((header[3].toInt() and 0xFF) shl 8) or (header[4].toInt() and 0xFF))
                    input.readFully(body)
                    if (header[0].toInt() != 23) continue
                    // Records that do not decrypt (the client's dummy Finished) are skipped.
                    for ((id, payload) in runBlocking { session.crypto.decryptFrames(body) }) onFrame(link, id, payload)
                }
            } catch (_: Exception) {
            } finally {
                session.links -= link
            }
        }
    }

    /** Reads a handshake message, with or without a TLS record header in front. */
    private fun readClientHello(input: DataInputStream): ByteArray {
        var first = input.readUnsignedByte()
        if (first == 22) {
            input.readFully(ByteArray(4))
            first = input.readUnsignedByte()
        }
        if (first != 1) throw EOFException("not a ClientHello")
        val lenBytes = ByteArray(3).also { input.readFully(it) }
        val len = ((lenBytes[0].toInt() and 0xFF) shl 16) or ((lenBytes[1].toInt() and 0xFF) shl 8) or
            (lenBytes[2].toInt() and 0xFF)
        return ByteArray(len).also { input.readFully(it) }
    }

    /** The first identity of the pre_shared_key extension, which is the last extension. */
    private fun pskIdentity(body: ByteArray): ByteArray? {
        for (p in 0 until body.size - 4) {
            if (body[p].toInt() != 0 || body[p + 1].toInt() != 41) continue
            if (p + 4 + u16(body, p + 2) != body.size) continue
            val idLen = u16(body, p + 6)
            if (p + 8 + idLen > body.size) continue
            return body.copyOfRange(p + 8, p + 8 + idLen)
        }
        return null
    }

    private fun clientSessionId(body: ByteArray): ByteArray {
        val off = if (body.size > 67 && body[0].toInt() == 3 && body[1].toInt() == 3 && body[34].toInt() == 32) 35 else 32
        return if (body.size >= off + 32) body.copyOfRange(off, off + 32) else Random.nextBytes(32)
    }

    private fun serverHello(sessionId: ByteArray, connId: Int): ByteArray {
        val sid = sessionId.copyOf()
        intBytes(connId).copyInto(sid)
        val keyShare = byteArrayOf(0, 0x1d, 0, 32) + Random.nextBytes(32)
        val exts = ext(43, byteArrayOf(3, 4)) + ext(51, keyShare) + ext(41, byteArrayOf(0, 0))
        val body = byteArrayOf(3, 3) + Random.nextBytes(32) + byteArrayOf(32) + sid +
            byteArrayOf(0x13, 0x01, 0) + u16Bytes(exts.size) + exts
        val hs = byteArrayOf(2, 0) + u16Bytes(body.size) + body
        return byteArrayOf(22, 3, 3) + u16Bytes(hs.size) + hs
    }

    private fun relay(client: Socket, exitPort: Int) {
        val exit = try { Socket("127.0.0.1", exitPort) } catch (_: Exception) { client.close(); return }
        pool.execute { runCatching { exit.getInputStream().copyTo(client.getOutputStream()) }; client.close(); exit.close() }
        runCatching { client.getInputStream().copyTo(exit.getOutputStream()) }
        client.close()
        exit.close()
    }

    // ── UDP mode ──

    private fun udpLoop() {
        val buf = ByteArray(65535)
        while (true) {
            val packet = DatagramPacket(buf, buf.size)
            try { udp!!.receive(packet) } catch (_: Exception) { break }
            val data = packet.data.copyOfRange(0, packet.length)
            val connId = CryptoManager.sessionConnIdOf(data) ?: continue
            val session = registered[connId] ?: sessions[connId]
                ?: lookup(connId.toString())?.let { p -> sessions.getOrPut(connId) { Session(p, CryptoManager(p)) } }
                ?: continue
            val (id, payload) = runBlocking { session.crypto.decryptPacket(data) } ?: continue
            val link = session.links.firstOrNull { it.udpPeer == packet.socketAddress }
                ?: Link(session, null, packet.socketAddress).also { session.links += it }
            pool.execute { onFrame(link, id, payload) }
        }
    }

    // ── Relaying ──

    private fun onFrame(link: Link, id: Int, payload: ByteArray) {
        if (id == 0) return relayUdpDatagram(link, payload)
        val streams = link.session.streams
        val existing = streams[id]
        if (existing != null) {
            if (payload.isEmpty()) runCatching { existing.shutdownOutput() } else runCatching { existing.getOutputStream().write(payload) }
            return
        }
        if (payload.isEmpty()) return
        val (dest, headerLen) = parseDestination(payload) ?: return link.send(id, ByteArray(0))
        if (!dest.address.isLoopbackAddress) return link.send(id, ByteArray(0))
        val remote = try { Socket(dest.address, dest.port) } catch (_: Exception) { return link.send(id, ByteArray(0)) }
        streams[id] = remote
        if (payload.size > headerLen) remote.getOutputStream().write(payload, headerLen, payload.size - headerLen)
        pool.execute {
            val buf = ByteArray(link.maxChunk)
            try {
                while (true) {
                    val n = remote.getInputStream().read(buf)
                    if (n < 0) break
                    if (n > 0) link.send(id, buf.copyOf(n))
                }
            } catch (_: Exception) {
            }
            runCatching { link.send(id, ByteArray(0)) }
            streams.remove(id)
            runCatching { remote.close() }
        }
    }

    /** First-frame header: atyp (1 IPv4, 3 name, 4 IPv6), port BE, address. */
    private fun parseDestination(p: ByteArray): Pair<InetSocketAddress, Int>? = runCatching {
        val port = u16(p, 1)
        when (p[0].toInt()) {
            1 -> InetSocketAddress(InetAddress.getByAddress(p.copyOfRange(3, 7)), port) to 7
            3 -> {
                val n = p[3].toInt() and 0xFF
                InetSocketAddress(InetAddress.getByName(p.copyOfRange(4, 4 + n).decodeToString()), port) to 4 + n
            }
            4 -> InetSocketAddress(InetAddress.getByAddress(p.copyOfRange(3, 19)), port) to 19
            else -> null
        }
    }.getOrNull()

    /** Forwards an IPv4/UDP packet to its loopback destination and wraps each reply the same way. */
    private fun relayUdpDatagram(link: Link, ip: ByteArray) {
        if (ip.size < 28 || (ip[0].toInt() ushr 4) != 4 || ip[9].toInt() != 17) return
        val ihl = (ip[0].toInt() and 0x0F) * 4
        val dst = InetAddress.getByAddress(ip.copyOfRange(16, 20))
        if (!dst.isLoopbackAddress) return
        val srcPort = u16(ip, ihl)
        val dstPort = u16(ip, ihl + 2)
        val end = minOf(ip.size, ihl + u16(ip, ihl + 4), u16(ip, 2).takeIf { it > 0 } ?: ip.size)
        val data = ip.copyOfRange(ihl + 8, maxOf(ihl + 8, end))
        DatagramSocket().use { sock ->
            sock.soTimeout = 2000
            sock.send(DatagramPacket(data, data.size, dst, dstPort))
            val buf = ByteArray(65535)
            val reply = DatagramPacket(buf, buf.size)
            try { sock.receive(reply) } catch (_: SocketTimeoutException) { return }
            val answer = buf.copyOf(reply.length)
            val out = ByteArray(28 + answer.size)
            out[0] = 0x45
            u16Bytes(out.size).copyInto(out, 2)
            out[8] = 64
            out[9] = 17
            ip.copyInto(out, 12, 16, 20)
            ip.copyInto(out, 16, 12, 16)
            u16Bytes(dstPort).copyInto(out, 20)
            u16Bytes(srcPort).copyInto(out, 22)
            u16Bytes(8 + answer.size).copyInto(out, 24)
            answer.copyInto(out, 28)
            var sum = 0
            for (i in 0 until 20 step 2) sum += u16(out, i)
            while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum ushr 16)
            u16Bytes(sum.inv() and 0xFFFF).copyInto(out, 10)
            link.send(0, out)
        }
    }

    private fun ext(type: Int, data: ByteArray) = u16Bytes(type) + u16Bytes(data.size) + data
    private fun u16(b: ByteArray, off: Int) = ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)
    private fun u16Bytes(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())
    private fun int(b: ByteArray, off: Int) = (u16(b, off) shl 16) or u16(b, off + 2)
    private fun intBytes(v: Int) = u16Bytes(v ushr 16) + u16Bytes(v)

    companion object {
        /** Lookup over the sessions [cp] issued, by sessionId, connId or ticket. */
        fun lookupIn(cp: ControlPlaneStub): (String) -> SessionParameters? = { key ->
            cp.issuedSessions().lastOrNull { it.sessionId == key || it.connId.toString() == key || it.ticket == key }
                ?.let { SessionParameters(it.sessionId, it.connId, it.masterSecret, it.ticket, ServerInfo("127.0.0.1", 0, "")) }
        }
    }
}
