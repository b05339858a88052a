/*
 * Carries encrypted VPN frames between this device and the data-plane server, over either UDP
 * datagrams or a TCP stream dressed as TLS 1.3. start() must finish before anything else. In TCP
 * mode it dials the server and runs a mock handshake: it sends a ClientHello, checks the
 * ServerHello, then reads the optional CCS, Finished and early VPN records. Only after that does
 * it publish the stream channels. In UDP mode it binds a socket and proves reachability with an
 * encrypted probe. Outgoing data flows send → sendFramed → sendOnce, and in TCP mode into a shared
 * mux buffer that writeTlsBody emits as application_data records. receiveLoop decrypts incoming
 * records or datagrams until a kick frame, EOF or error, and close() tears everything down.
 */
package world.invibe.ximera.shared.net

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.BoundDatagramSocket
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.connection
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.ClosedByteChannelException
import io.ktor.utils.io.core.ByteReadPacket
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.peek
import io.ktor.utils.io.readFully
import io.ktor.utils.io.writeFully
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.protocol.HandshakeAuth
import world.invibe.ximera.shared.protocol.SessionControl
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.protocol.TlsClientHello
import world.invibe.ximera.shared.protocol.TlsWire
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder

// Fixed connId used only for the exit probe.
private const val PROBE_CONN_ID = 1583218689

/**
 * Upper bound for the TCP dial in start(); when it expires, the failure is reported as "timeout
 * host:port" instead of the raw exception text.
 */
private const val TCP_CONNECT_TIMEOUT_MS = 5000L

/**
 * Data-plane client for Ximera VPN.
 *
 * Sends encrypted frames either as UDP datagrams or, in whitelist routing mode,
 * over a TCP stream masqueraded as TLS 1.3.
 */
class DataPlaneClient(
    private val params: SessionParameters,
    internal val crypto: CryptoManager,
    private val whitelistRouting: Boolean = false,
    private val sni: String? = null,
    private val onSocketCreated: ((Any) -> Unit)? = null,
    private val onTransportFailure: ((String) -> Unit)? = null,
) {
    /**
     * Shared by whichever socket start() creates, and closed by close().
     */
    private val selectorManager = SelectorManager(Dispatchers.IO)
    /**
     * At most one of udpSocket and tcpSocket is set, chosen by whitelistRouting; sendOnce and
     * receiveLoop return silently while the one they need is null.
     */
    private var udpSocket: BoundDatagramSocket? = null
    private var tcpSocket: Socket? = null
    /**
     * Assigned only once the whole mock handshake has completed, so sends and the receive loop do
     * nothing until start() has returned successfully.
     */
    private var tcpReadChannel: ByteReadChannel? = null
    private var tcpWriteChannel: ByteWriteChannel? = null

    /** Serializes TLS record writes on the TCP stream. */
    private val tcpWriteMutex = Mutex()
    /**
     * Guards muxPending and muxFlushJob. enqueueTlsFrame, the delayed flush job and flushTlsMux
     * all take it before touching the buffer.
     */
    private val muxMutex = Mutex()
    /** Encrypted frames waiting to be packed into one TLS record. */
    private var muxPending = ByteArray(0)
    /**
     * The pending 12 ms flush timer. Every small enqueue cancels and relaunches it, so a steady
     * trickle of small frames keeps postponing the flush until the buffer reaches 1200 bytes.
     */
    private var muxFlushJob: Job? = null

    /** Session id of the sent ClientHello; the ServerHello echoes it. */
    private var helloSessionId: ByteArray? = null

    /**
     * Destination of every UDP datagram, because the UDP socket is bound but never connected. TCP
     * mode dials tcpConnectHost instead.
     */
    internal val serverAddress = InetSocketAddress(
        params.server.address,
        params.server.port,
    )

    /** Resolved TCP dial target; may differ from the backend address. */
    internal val tcpConnectHost = params.server.resolvedConnectAddress()
    /**
     * Port dialed together with tcpConnectHost; it also appears in the timeout and handshake
     * failure messages.
     */
    private val tcpPort = params.server.resolvedConnectTcpPort()

    /**
     * Runs entirely on Dispatchers.IO and throws on any connect, handshake or UDP probe failure.
     * The two ticket flags only matter in TCP mode. suppressHandshakeFailureLogs silences the
     * ServerHello error logs, but the exception is still thrown.
     */
    suspend fun start(
        sendProxyTicket: Boolean = false,
        registeredByRegister: Boolean = false,
        suppressHandshakeFailureLogs: Boolean = false,
    ) {
        val sendTicketAfterHello = sendProxyTicket
        val preferBindPsk = registeredByRegister
        withContext(Dispatchers.IO) {
            if (whitelistRouting) {
                // Falls back to a fixed host name when no SNI was supplied; that name goes into
                // the ClientHello and the log line.
                val hostSni = sni ?: "yandex.ru"
                val tcpDest = "${params.server.address}:${params.server.resolvedTcpPort()}"
                ConnectionLog.i("DP TCP → $tcpConnectHost:$tcpPort (backend $tcpDest) host=$hostSni connId=${params.connId}")
                tcpSocket = try {
                    withTimeout(TCP_CONNECT_TIMEOUT_MS) {
                        aSocket(selectorManager).tcp().connect(tcpConnectHost, tcpPort) {
                            keepAlive = true
                            noDelay = true
                        }
                    }
                } catch (e: Exception) {
                    // Only a timeout is turned into a connect failure; any other cancellation is
                    // rethrown untouched so the caller's cancellation propagates.
                    if (e is CancellationException && e !is TimeoutCancellationException) throw e
                    val reason = when (e) {
                        is TimeoutCancellationException ->
                            "timeout ${tcpConnectHost}:$tcpPort"
                        else -> e.message ?: e::class.simpleName.orEmpty()
                    }
                    ConnectionLog.e("DP TCP connect failed: $reason")
                    throw Exception("TCP connect failed: $reason", e)
                }
                // The caller receives the raw socket before any handshake byte is written on it.
                onSocketCreated?.invoke(tcpSocket!!)
                val socket = tcpSocket!!
                val connection = socket.connection()
                val readChannel = connection.input
                val writeChannel = connection.output

                val connId = params.connId
                val ticket = params.ticket?.takeIf { it.isNotBlank() }
                // The PSK identity is always derived with ticket = null, so the ticket never
                // enters the hello; it can only travel as the separate frame below.
                val handshakePsk = crypto.handshakePskIdentity(connId, ticket = null)
                // The ticket frame is appended only when requested and bind PSK is not preferred.
                val ticketFrame =
                    if (!ticket.isNullOrBlank() && !preferBindPsk && sendTicketAfterHello) {
                        HandshakeAuth.encodeTicketFrame(ticket)
                    } else {
                        null
                    }
                val hello = TlsClientHello.build(
                    sni = hostSni,
                    pskIdentity = handshakePsk,
                    withEarlyData = false,
                    embedConnId = if (preferBindPsk) connId else null,
                )
                // Kept so validateMockServerHello can compare it with the session id the server
                // echoes.
                helloSessionId = hello.sessionId
                // The hello and the optional ticket frame go out in a single writeFully and flush.
                val packet = if (ticketFrame != null) hello.record + ticketFrame else hello.record
                val mode = if (ticketFrame != null) {
                    "+ticket-frame"
                } else {
                    if (preferBindPsk) "+bind" else ""
                }

                ConnectionLog.i("Sending ClientHello$mode (${packet.size} bytes psk=bind hello=${hello.record.size})")
                writeChannel.writeFully(packet)
                writeChannel.flush()

                ConnectionLog.i("Waiting for mock ServerHello (10s timeout)...")
                val hsResponse = try {
                    // One 10 s limit covers both reads. The 5-byte record header holds the type in
                    // byte 0 and a big-endian length in bytes 3-4. Example: header 16 03 03 00 5a
                    // means a handshake record with a 90-byte body.
                    withTimeout(10_000) {
                        val header = ByteArray(5)
                        readChannel.readFully(header)
                        val type = header[0].toInt() and 0xFF
                        check(type == 22) { "Unexpected handshake response record type $type" }
                        val length = ((header[3].toInt() and 0xFF) shl 8) or (header[4].toInt() and 0xFF)
                        val body = ByteArray(length)
                        readChannel.readFully(body)
                        body
                    }
                } catch (e: Exception) {
                    if (e is CancellationException && e !is TimeoutCancellationException) throw e
                    // The check() failure is recognised only by this message text and rethrown
                    // as-is. Every other failure is wrapped with a cause naming a timeout or a
                    // closed channel. If the check message changes, that error will be wrapped
                    // instead.
                    if (e.message?.contains("handshake response record type") == true) {
                        if (!suppressHandshakeFailureLogs) ConnectionLog.e("Handshake failed: ${e.message}")
                        throw e
                    }
                    val cause = when (e) {
                        is TimeoutCancellationException ->
                            "no response in 10s — data-plane on :$tcpPort may be down, outdated, " +
                                "or session not registered"
                        is ClosedByteChannelException ->
                            "connection closed before ServerHello — " +
                                "rejected handshake, partial ClientHello on server, or middlebox RST"
                        else -> e.message ?: e::class.simpleName.orEmpty()
                    }
                    if (!suppressHandshakeFailureLogs) ConnectionLog.e("ServerHello read failed: $cause")
                    throw Exception("Data plane handshake failed: $cause", e)
                }
                // An empty array disables the session-id comparison, which only runs when the
                // stored id is 32 bytes.
                validateMockServerHello(hsResponse, helloSessionId ?: ByteArray(0), connId)
                ConnectionLog.i("ServerHello OK (${hsResponse.size + 5} bytes)")

                // The order matters. Once a server CCS is seen, the optional Finished is consumed.
                // Any VPN record that arrives early is then stashed in pendingVpnRecord, so
                // receiveLoop can still deliver it. Only then is the client's dummy Finished
                // flushed.
                if (readOptionalServerCcs(readChannel)) {
                    ConnectionLog.i("Server CCS received, sending client CCS")
                    writeChannel.writeFully(ByteArray(0))
                    if (readOptionalServerFinished(readChannel)) {
                        ConnectionLog.i("Server dummy Finished consumed")
                    }
                    pendingVpnRecord = readOptionalHandshakeAppData(readChannel)
                    writeChannel.writeFully(TlsWire.buildDummyFinishedRecord())
                    writeChannel.flush()
                } else {
                    // Without a server CCS, no Finished is read or sent and no early record is
                    // stashed.
                    ConnectionLog.w("No server CCS (older data-plane build?)")
                }

                // Publishing the channels last keeps sendOnce, waitForL4Reply and receiveLoop off
                // the stream until the handshake bytes are fully consumed.
                tcpReadChannel = readChannel
                tcpWriteChannel = writeChannel
                ConnectionLog.i("TCP masquerade handshake complete")
            } else {
                ConnectionLog.i("DP UDP bind → ${params.server.address}:${params.server.port}")
                // Binds an ephemeral local port. Every datagram is then addressed to serverAddress
                // explicitly.
                val socket = aSocket(selectorManager).udp().bind()
                onSocketCreated?.invoke(socket)
                udpSocket = socket
                ConnectionLog.i("UDP socket bound to ${udpSocket?.localAddress}")
                // Throws if no decryptable reply arrives within 8 s, so start() fails instead of
                // returning a silent socket.
                verifyUdpReachability()
            }
        }
    }

    /** Checks that the exit host forwards TCP by sending a probe ClientHello through the tunnel. */
    suspend fun probeExitTcp(timeoutMs: Long = 5000L): Boolean {
        // Always true in UDP mode. The probe payload is byte 0 = 1, bytes 1-2 = the big-endian
        // port, bytes 3-6 = the IPv4 address, then the ClientHello. Example: port 443 gives bytes
        // 01 BB.
        if (!whitelistRouting) return true
        val hello = buildClientHello("dns.google", PROBE_CONN_ID)
        val packet = ByteArray(hello.size + 7)
        packet[0] = 1
        packet[1] = (exitProbePort ushr 8).toByte() // port 443
        packet[2] = exitProbePort.toByte()
        probeIpv4().copyInto(packet, 3) // dst 8.8.8.8
        hello.copyInto(packet, 7)
        // Goes straight to sendOnce, skipping send()'s splitting and fragmentation. It reaches the
        // wire through the mux, either at once or when the 12 ms timer fires.
        sendOnce(packet, PROBE_CONN_ID)
        // Any non-empty reply frame on the probe connId counts as success. Timeouts and errors
        // from waitForL4Reply, including a kick frame or EOF, give false; only non-timeout
        // cancellation escapes.
        return try {
            withTimeout(timeoutMs) { waitForL4Reply(PROBE_CONN_ID) }
            true
        } catch (e: Exception) {
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            false
        }
    }

    /**
     * Skips the probe in UDP mode or when the server has a relay. On failure it closes this client
     * before throwing, and on success it returns this so the call can be chained.
     */
    suspend fun requireWorkingExitTcp(label: String): DataPlaneClient {
        if (!whitelistRouting || params.server.hasRelay()) return this
        ConnectionLog.i("Exit TCP probe ($label")
        if (!probeExitTcp()) {
            ConnectionLog.w("Exit TCP probe failed ($label) — host does not forward TCP")
            close()
            throw Exception("exit TCP probe failed ($label)")
        }
        ConnectionLog.i("Exit TCP probe OK ($label)")
        return this
    }

    /** Reads TLS records until a non-empty frame for [connId] arrives. */
    private suspend fun waitForL4Reply(connId: Int) {
        // Reads from the same channel receiveLoop uses, and frames for other connIds are decrypted
        // and discarded here rather than delivered. A zero-length record is treated as EOF.
        val readChannel = tcpReadChannel ?: error("TCP read channel missing")
        val header = ByteArray(5)
        while (true) {
            readChannel.readFully(header)
            if (header[0].toInt() != 23) {
                error("unexpected TLS record type ${header[0].toInt() and 0xFF}")
            }
            val length = ((header[3].toInt() and 0xFF) shl 8) or (header[4].toInt() and 0xFF)
            if (length == 0) error("EOF during exit TCP probe")
            val body = ByteArray(length)
            readChannel.readFully(body)
            for ((frameConnId, payload) in crypto.decryptFrames(body)) {
                if (SessionControl.isKickFrame(frameConnId, payload)) {
                    error(SessionControl.TRANSPORT_CONNECTION_LIMIT)
                }
                if (frameConnId == connId && payload.isNotEmpty()) return
            }
        }
    }

    /**
     * Verifies the data-plane answers on UDP by sending an encrypted DNS probe.
     */
    private suspend fun verifyUdpReachability() {
        // The probe is encrypted on connId 0 and padded like normal traffic.
        val socket = udpSocket ?: throw IllegalStateException("UDP socket not bound")
        val probeIp = buildDnsProbeIpPacket()
        val probePacket = crypto.encryptPacket(probeIp, 0)
        ConnectionLog.i("UDP probe → ${params.server.address}:${params.server.port}")
        try {
            withContext(Dispatchers.IO) {
                withTimeout(8000L) {
                    socket.send(
                        Datagram(
                            ByteReadPacket(TlsWire.padWirePayload(probePacket)),
                            serverAddress,
                        ),
                    )
                    // Datagrams that fail to unwrap or decrypt are ignored and waiting continues.
                    // Any decryptable reply counts as success; its content is never inspected.
                    while (true) {
                        val resp = socket.receive()
                        val responseData = resp.packet.readBytes()
                        val unwrapped = unwrapPacket(responseData).first
                        val decrypted = crypto.decryptPacket(unwrapped)
                        if (decrypted != null) {
                            ConnectionLog.i("UDP probe OK")
                            break
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Every failure, including the 8 s timeout, is rethrown wrapped as "UDP data-plane
            // unreachable".
            val reason = when (e) {
                is TimeoutCancellationException ->
                    "no reply in 8s — UDP port likely blocked (common in RF)"
                else -> e.message ?: e::class.simpleName.orEmpty()
            }
            ConnectionLog.e("UDP probe failed: $reason")
            throw Exception("UDP data-plane unreachable: $reason", e)
        }
    }

    /** Minimal IPv4/UDP DNS probe packet to 8.8.8.8. */
    private fun buildDnsProbeIpPacket(): ByteArray {
        val payload = byteArrayOf()
        // 48 bytes in total: a 20-byte IPv4 header followed by an 8-byte UDP header and 20 zero
        // bytes, so the UDP length is 48 − 20 = 28. Checksum fields stay zero.
        val ip = ByteArray(48)
        ip[0] = 0x45.toByte() // v4, IHL=5
        ip[2] = 0
        ip[3] = 48 // total length
        ip[8] = 64 // TTL
        ip[9] = 17 // UDP
        ip[12] = 10; ip[13] = 0; ip[14] = 0; ip[15] = 2 // local src
        probeIpv4().copyInto(ip, 16)   // dst 8.8.8.8
        // Source port 0x14e9 = 20·256 + 233 = 5353.
        ip[20] = 0x14.toByte()
        ip[21] = 0xe9.toByte() // src port 5353
        ip[22] = (udpProbePort ushr 8).toByte()
        ip[23] = udpProbePort.toByte() // dst 53
        ip[24] = 0
        ip[25] = 28 // UDP length
        payload.copyInto(ip, 28)
        return ip
    }

    /**
     * The payload excludes the 5-byte record header. Offsets: 0 type, 4-5 version, 6-37 random, 38
     * session-id length, 39-70 session id, 71-72 cipher suite. The 74-byte minimum reaches the
     * compression byte.
     */
    private fun validateMockServerHello(handshakeRecordPayload: ByteArray, sessionId: ByteArray, connId: Int) {
        if (handshakeRecordPayload.size < 74) {
            throw Exception(
                "ServerHello too short (${handshakeRecordPayload.size}) — not Ximera mock (likely real TLS / wrong SNI demux)",
            )
        }
        val handshakeType = handshakeRecordPayload[0].toInt() and 0xFF
        if (handshakeType != 2) {
            throw Exception("Expected ServerHello (0x02), got handshake type $handshakeType")
        }
        val sessionIdLen = handshakeRecordPayload[38].toInt() and 0xFF
        if (sessionIdLen != 32) {
            throw Exception(
                "ServerHello session_id_len=$sessionIdLen — not Ximera mock (likely real TLS / wrong SNI demux)",
            )
        }
        val echoed = handshakeRecordPayload.copyOfRange(39, 71)
        val echoedConnId = ((echoed[0].toInt() and 0xFF) shl 24) or
            ((echoed[1].toInt() and 0xFF) shl 16) or
            ((echoed[2].toInt() and 0xFF) shl 8) or
            (echoed[3].toInt() and 0xFF)
        // Passes if the echoed id equals the sent one, or if its first four bytes decode
        // big-endian to connId. Example: connId 0x00000102 accepts an echo starting 00 00 01 02
        // even when the remaining bytes differ. The check is skipped when the sent id is not 32
        // bytes.
        if (sessionId.size == 32 && !echoed.contentEquals(sessionId) && echoedConnId != connId) {
            throw Exception("ServerHello session id mismatch — not our mock handshake")
        }
        val cipher = ((handshakeRecordPayload[71].toInt() and 0xFF) shl 8) or
            (handshakeRecordPayload[72].toInt() and 0xFF)
        if (cipher != 0x1301) {
            throw Exception("ServerHello cipher=0x${cipher.toString(16)} — not Ximera mock (0x1301)")
        }
    }

    /** Returns a VPN record the server may send right after the handshake, or null. */
    private suspend fun readOptionalHandshakeAppData(readChannel: ByteReadChannel): ByteArray? {
        // Waits only 250 ms. The body of a type-23 record is returned for receiveLoop to decrypt
        // later; any other type, a timeout or a read error yields null.
        return try {
            withTimeout(250L) {
                val header = ByteArray(5)
                readChannel.readFully(header)
                if (header[0].toInt() != 23) return@withTimeout null
                val length = ((header[3].toInt() and 0xFF) shl 8) or (header[4].toInt() and 0xFF)
                val body = ByteArray(length)
                readChannel.readFully(body)
                ConnectionLog.i("Server VPN frame during handshake ($length bytes)")
                body
            }
        } catch (e: TimeoutCancellationException) {
            null
        } catch (e: Exception) {
            ConnectionLog.w("Handshake AppData peek skipped: ${e.message}")
            null
        }
    }

    /**
     * Waits up to 3 s, and returns true only after consuming a whole type-20 record.
     */
    private suspend fun readOptionalServerCcs(readChannel: ByteReadChannel): Boolean {
        return try {
            withTimeout(3000L) {
                // The type is peeked first, so a record other than CCS stays in the channel.
                if (readChannel.peek(1)?.get(0)?.toInt() != 20) return@withTimeout false
                val header = ByteArray(5)
                readChannel.readFully(header)
                val length = ((header[3].toInt() and 0xFF) shl 8) or (header[4].toInt() and 0xFF)
                readChannel.readFully(ByteArray(length))
                header[0].toInt() == 20
            }
        } catch (e: TimeoutCancellationException) {
            false
        } catch (e: Exception) {
            ConnectionLog.w("CCS read skipped: ${e.message}")
            false
        }
    }

    /**
     * Consumes whatever record comes next within 1 s, but returns true only if it was a handshake
     * record (22).
     */
    private suspend fun readOptionalServerFinished(readChannel: ByteReadChannel): Boolean {
        return try {
            withTimeout(1000L) {
                val header = ByteArray(5)
                readChannel.readFully(header)
                val length = ((header[3].toInt() and 0xFF) shl 8) or (header[4].toInt() and 0xFF)
                readChannel.readFully(ByteArray(length))
                header[0].toInt() == 22
            }
        } catch (e: TimeoutCancellationException) {
            false
        } catch (e: Exception) {
            ConnectionLog.w("Dummy Finished read skipped: ${e.message}")
            false
        }
    }

    /**
     * Set at most once, in start(); receiveLoop decrypts it before reading the stream and then
     * clears it.
     */
    private var pendingVpnRecord: ByteArray? = null

    /**
     * connId 0 and UDP traffic are never split. Example: a TCP-mode payload above MAX_L4_PLAINTEXT
     * is cut by splitPlaintext. Only the first piece keeps isFirst and headerLen; the later pieces
     * are sent with false and 0.
     */
    suspend fun send(data: ByteArray, connId: Int, isFirst: Boolean = false, headerLen: Int = 0) {
        // In TCP mode, payloads above 8192 bytes are split so each piece fits one TLS record.
        if (!whitelistRouting || connId == 0 || data.size <= TlsWire.MAX_L4_PLAINTEXT) {
            sendFramed(data, connId, isFirst, headerLen)
        } else {
            var first = isFirst
            var hl = headerLen
            for (frag in TlsWire.splitPlaintext(data)) {
                sendFramed(frag, connId, first, hl)
                first = false
                hl = 0
            }
        }
    }

    private suspend fun sendFramed(data: ByteArray, connId: Int, isFirst: Boolean, headerLen: Int) {
        // Only the first frame of a connection, as decided by shouldFragment, is split in two.
        if (!shouldFragment(data, isFirst, connId, headerLen)) {
            sendOnce(data, connId)
            return
        }
        // The header always stays in the first piece. Example: size 300, headerLen 40 gives vpn
        // 260, maxCut 240 and minCut 80. cut is random in [80, 240), and the split lands at 40 +
        // cut, leaving at least 20 bytes for the second piece.
        val vpn = data.size - headerLen
        val maxCut = vpn - 20
        val minCut = 80.coerceAtMost(maxCut)
        val rawCut = maxCut.coerceAtLeast(minCut)
        // shouldFragment requires vpn ≥ 120, so maxCut ≥ 100 > 80 and the random branch is always
        // taken; vpn / 2 only guards smaller inputs.
        val cut = if (rawCut > minCut) Random.nextInt(minCut, rawCut) else vpn / 2
        val splitPoint = headerLen + cut
        sendOnce(data.copyOfRange(0, splitPoint), connId)
        // The two pieces are spaced by a random 10-30 ms pause.
        delay(Random.nextLong(10L, 31L))
        sendOnce(data.copyOfRange(splitPoint, data.size), connId)
    }

    /**
     * True only for UDP mode, a non-zero connId, the global fragmentation toggle switched on, at
     * least 120 bytes after the header, and the first frame of a connection.
     */
    private fun shouldFragment(data: ByteArray, isFirst: Boolean, connId: Int, headerLen: Int): Boolean {
        if (connId == 0) return false
        // TCP mode already frames data in TLS records.
        if (whitelistRouting) return false
        val fragEnabled = VpnStateHolder.useFragmentation.value
        if (!fragEnabled) return false
        val vpnSize = data.size - headerLen
        if (vpnSize < 120) return false
        return isFirst
    }

    /** One VPN-encrypted frame. In TCP mode goes on the masqueraded TLS stream. */
    private suspend fun sendOnce(data: ByteArray, connId: Int) {
        // Each piece is encrypted on its own with its connId. A missing socket or channel drops
        // the data silently.
        if (!whitelistRouting) {
            val socket = udpSocket ?: return
            val encrypted = crypto.encryptPacket(data, connId)
            socket.send(Datagram(ByteReadPacket(TlsWire.padWirePayload(encrypted)), serverAddress))
        } else {
            val writeChannel = tcpWriteChannel ?: return
            val encrypted = crypto.encryptPacket(data, connId)
            enqueueTlsFrame(writeChannel, encrypted)
        }
    }

    /**
     * Coalesces encrypted frames into one TLS record, written once 1200 bytes are
     * pending or after 12 ms.
     */
    private suspend fun enqueueTlsFrame(
        writeChannel: ByteWriteChannel,
        encrypted: ByteArray,
    ) {
        // writeTlsBody runs while muxMutex is held, so a flush and a new enqueue can never
        // interleave.
        muxMutex.withLock {
            muxPending += encrypted
            // Example: pending 500 bytes, then an 800-byte frame makes 1300 ≥ 1200, so one
            // 1300-byte record is written at once and the timer is cancelled.
            val big = muxPending.size >= 1200 ||
                encrypted.size >= 1200
            if (big) {
                val flush = muxPending
                muxPending = ByteArray(0)
                muxFlushJob?.cancel()
                muxFlushJob = null
                writeTlsBody(writeChannel, flush)
                return
            }
            muxFlushJob?.cancel()
            // The timer is launched as a child of the caller's Job, so cancelling the sending
            // coroutine also cancels its pending flush.
            muxFlushJob = CoroutineScope(coroutineContext).launch {
                delay(12)
                muxMutex.withLock {
                    if (muxPending.isNotEmpty()) {
                        val flush = muxPending
                        muxPending = ByteArray(0)
                        writeTlsBody(writeChannel, flush)
                    }
                }
            }
        }
    }

    private suspend fun writeTlsBody(
        writeChannel: ByteWriteChannel,
        encrypted: ByteArray,
    ) {
        // recordBody returning null means the packed buffer does not fit one record; the whole
        // buffer, possibly several frames, is dropped with a warning.
        val body = TlsWire.recordBody(encrypted)
        if (body == null) {
            ConnectionLog.w("TCP send dropped: packed ${encrypted.size}B exceeds TLS record")
            return
        }
        val record = TlsWire.buildTlsAppDataRecord(body)
        // Serializes record writes. A write failure is reported through onTransportFailure and
        // then rethrown to the sender.
        tcpWriteMutex.withLock {
            try {
                writeChannel.writeFully(record)
                writeChannel.flush()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                onTransportFailure?.invoke("TCP send failed: ${e.message}")
                throw e
            }
        }
    }

    /**
     * Sends any pending mux bytes immediately rather than waiting for the timer.
     */
    private suspend fun flushTlsMux() {
        val writeChannel = tcpWriteChannel ?: return
        muxMutex.withLock {
            muxFlushJob?.cancel()
            muxFlushJob = null
            if (muxPending.isEmpty()) return
            val flush = muxPending
            muxPending = ByteArray(0)
            writeTlsBody(writeChannel, flush)
        }
    }

    suspend fun receiveLoop(onData: suspend (connId: Int, ip: ByteArray) -> Unit) {
        if (whitelistRouting) {
            val readChannel = tcpReadChannel ?: return
            val header = ByteArray(5)
            // A VPN record received during the handshake is delivered before anything is read from
            // the stream.
            val pending = pendingVpnRecord
            pendingVpnRecord = null
            if (pending != null) {
                for ((connId, payload) in crypto.decryptFrames(pending)) {
                    if (SessionControl.isKickFrame(connId, payload)) {
                        onTransportFailure?.invoke(SessionControl.TRANSPORT_CONNECTION_LIMIT)
                        return
                    }
                    onData(connId, payload)
                }
            }

            try {
                while (true) {
                    // Wrapped in TLS 1.3 application_data records; client decrypts each.
                    readChannel.readFully(header)

                    val contentType = header[0].toInt()
                    // A non-application_data record ends the loop without calling
                    // onTransportFailure.
                    if (contentType != 23) {
                        println("[DataPlaneClient] Unexpected TLS record type: $contentType")
                        break
                    }
                    val length = ((header[3].toInt() and 0xFF) shl 8) or (header[4].toInt() and 0xFF)
                    // A zero-length record is treated as the server closing the session.
                    if (length == 0) {
                        onTransportFailure?.invoke("TCP connection closed by server (EOF)")
                        break
                    }

                    val body = ByteArray(length)
                    readChannel.readFully(body)

                    val frames = crypto.decryptFrames(body)
                    // A record that fails to decrypt is skipped when it is at least 64 bytes. A
                    // shorter one is taken as a non-VPN peer and ends the loop. A record at the
                    // maximum payload size also logs a truncation warning.
                    if (frames.isEmpty()) {
                        println("[DataPlaneClient] TCP decrypt failed, len=$length")
                        if (length >= TlsWire.MAX_RECORD_PAYLOAD) {
                            ConnectionLog.w(
                                "Truncated VPN TLS record ($length B): data-plane Pack() of a 16KiB " +
                                    "target read does not fit one TLS record (needs MaxL4Plaintext=8192)",
                            )
                        }
                        if (length < 64) {
                            onTransportFailure?.invoke(
                                "TCP peer sent non-VPN record (len=$length) — wrong upstream/SNI?",
                            )
                            break
                        }
                        continue
                    }
                    for ((connId, payload) in frames) {
                        // A kick frame stops receiving immediately; frames after it in the same
                        // record are not delivered.
                        if (SessionControl.isKickFrame(connId, payload)) {
                            onTransportFailure?.invoke(SessionControl.TRANSPORT_CONNECTION_LIMIT)
                            return
                        }
                        onData(connId, payload)
                    }
                }
            } catch (e: Exception) {
                // Cancellation propagates; any other exception ends the loop with a single failure
                // callback.
                if (e is CancellationException) throw e
                onTransportFailure?.invoke("TCP receive ended: ${e.message}")
            }
        } else {
            val socket = udpSocket ?: return
            // Undecryptable datagrams and every non-cancellation exception are swallowed. The loop
            // only ends on a kick frame or on cancellation.
            while (true) {
                try {
                    val datagram = socket.receive()
                    val responseData = datagram.packet.readBytes()
                    val unwrapped = unwrapPacket(responseData).first
                    val decrypted = crypto.decryptPacket(unwrapped)
                    if (decrypted != null) {
                        if (SessionControl.isKickFrame(decrypted.first, decrypted.second)) {
                            onTransportFailure?.invoke(SessionControl.TRANSPORT_CONNECTION_LIMIT)
                            break
                        }
                        onData(decrypted.first, decrypted.second)
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                }
            }
        }
    }

    private fun wrapPacket(packet: ByteArray, mode: Int): ByteArray {
        return when (mode) {
            1 -> byteArrayOf() + packet
            2 -> {
                byteArrayOf() + packet
            }
            else -> packet
        }
    }

    /**
     * The first check wins. Bytes 4-7 equal to 00 01 00 00, in a datagram of at least 16 bytes,
     * strip a 12-byte prefix. Otherwise a leading 0x43 strips 5 bytes. Anything else is returned
     * unchanged; callers use only the bytes.
     */
    private fun unwrapPacket(packet: ByteArray): Pair<ByteArray, Int> {
        if (packet.size >= 16 &&
            packet[4] == 0x00.toByte() && packet[5] == 0x01.toByte() &&
            packet[6] == 0x00.toByte() && packet[7] == 0x00.toByte()
        ) {
            return Pair(packet.copyOfRange(12, packet.size), 1)
        }
        if (packet.size >= 5 &&
            packet[0] == 0x43.toByte()
        ) {
            return Pair(packet.copyOfRange(5, packet.size), 2)
        }
        return Pair(packet, 0)
    }

    /** Minimal TLS ClientHello whose session id starts with [connId]. */
    private fun buildClientHello(sni: String, connId: Int): ByteArray {
        // Returns a bare handshake message with no record header. The probe carries it as a
        // tunnelled payload.
        val random = Random.Default.nextBytes(28)
        val sessionId = ByteArray(32)
        // Example: connId 0x01020304 gives a session id starting 01 02 03 04, followed by 28
        // random bytes.
        sessionId[0] = (connId shr 24).toByte()
        sessionId[1] = (connId shr 16).toByte()
        sessionId[2] = (connId shr 8).toByte()
        sessionId[3] = connId.toByte()
        random.copyInto(sessionId, 4, 0, 28)

        val cipherSuites = byteArrayOf()
        val compressionMethods = byteArrayOf(0x01, 0x00)
        val sniData = sni.encodeToByteArray()
        // The SNI extension body is a 2-byte list length, name type 0, a 2-byte name length and
        // the name, so it is 5 bytes longer than the name.
        val sniListLen = sniData.size + 3
        val sniEntryLen = sniData.size + 5
        val sniExtension = ByteArray(sniEntryLen)
        sniExtension[0] = (sniListLen shr 8).toByte(); sniExtension[1] = sniListLen.toByte()
        sniExtension[2] = 0x00
        sniExtension[3] = (sniData.size shr 8).toByte(); sniExtension[4] = sniData.size.toByte()
        sniData.copyInto(sniExtension, 5)
        val sniExt = byteArrayOf(0x00, 0x00, (sniEntryLen shr 8).toByte(), sniEntryLen.toByte()) + sniExtension

        // x25519 key share with a random public key
        val clientKeyShare = ByteArray(38)
        clientKeyShare[0] = 0x00
        clientKeyShare[1] = 0x24
        clientKeyShare[2] = 0x00
        clientKeyShare[3] = 0x1d
        clientKeyShare[4] = 0x00
        clientKeyShare[5] = 0x20
        Random.Default.nextBytes(32).copyInto(clientKeyShare, 6)
        val keyShareExt = byteArrayOf() + clientKeyShare

        val extensions = sniExt + byteArrayOf() + byteArrayOf() + keyShareExt + byteArrayOf()
        val extensionsLen = byteArrayOf((extensions.size shr 8).toByte(), extensions.size.toByte())

        // 79 fixed bytes: version at 0, random at 2, session-id length at 34, id at 35, cipher
        // area at 67, compression at 75 and the extensions length at 77. The extensions start at
        // 79.
        val helloLen = 79 + extensions.size
        val helloBody = ByteArray(helloLen)
        helloBody[0] = 0x03
        helloBody[1] = 0x03
        Random.Default.nextBytes(32).copyInto(helloBody, 2)
        helloBody[34] = 0x20
        sessionId.copyInto(helloBody, 35)
        cipherSuites.copyInto(helloBody, 67)
        compressionMethods.copyInto(helloBody, 75)
        extensionsLen.copyInto(helloBody, 77)
        extensions.copyInto(helloBody, 79)
        // Handshake type 1 followed by a 3-byte big-endian body length.
        val handshakeHeader = byteArrayOf(0x01, (helloLen shr 16).toByte(), (helloLen shr 8).toByte(), helloLen.toByte())
        return byteArrayOf() + handshakeHeader + helloBody
    }

    /** Ticket bytes prefixed with their length as a big-endian uint16. */
    private fun buildTicketFrameBytes(): ByteArray {
        // Throws if no non-blank ticket is present. Tickets up to 0x1FFF (8191) bytes are
        // accepted. Example: a 5-byte ticket gives 00 05 followed by its bytes.
        val raw = params.ticket?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Ticket required for data-plane fallback authentication")
        val tb = raw.encodeToByteArray()
        require(tb.size <= 0x1FFF) { "Ticket too large for data-plane handshake" }
        return byteArrayOf(
            ((tb.size shr 8) and 0xFF).toByte(),
            (tb.size and 0xFF).toByte(),
        ) + tb
    }

    /**
     * These are mutable globals shared by every instance, so changing them affects every later
     * probe.
     */
    companion object {
        /** Exit TCP probe target (IPv4 literal, port) and the UDP probe's DNS port; tests point them here. */
        var exitProbeHost = "8.8.8.8"
        var exitProbePort = 443
        var udpProbePort = 53

        /**
         * Parses a dotted IPv4 literal into 4 bytes. Octets above 127 become negative Bytes with
         * the correct bit pattern, and a non-numeric part throws NumberFormatException.
         */
        private fun probeIpv4(): ByteArray =
            exitProbeHost.split('.').map { it.toInt().toByte() }.toByteArray()
    }

    /**
     * Pending mux bytes are discarded, not flushed. Close errors are ignored so that every
     * resource gets its close attempt; the socket and channel fields are not cleared.
     */
    fun close() {
        muxFlushJob?.cancel()
        muxPending = ByteArray(0)
        try { tcpSocket?.close() } catch (_: Exception) {}
        try { udpSocket?.close() } catch (_: Exception) {}
        try { selectorManager.close() } catch (_: Exception) {}
    }
}
