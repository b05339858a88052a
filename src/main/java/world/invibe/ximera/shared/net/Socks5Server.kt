/*
 * Runs a loopback SOCKS5 front end that turns each CONNECT request into a numbered stream on a
 * DataPlaneClient. handleClient performs the handshake, then either opens a direct socket or calls
 * relayThroughDataPlane. That method registers a queue in streams and pumps client bytes out as
 * frames. Frames coming back are routed by id through dispatchInbound into that queue, where a
 * writer job drains them to the client. start must run before clients connect, and stop tears down
 * jobs, sockets, queues and the selector.
 */
package world.invibe.ximera.shared.net

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readFully
import io.ktor.utils.io.writeFully
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import world.invibe.ximera.shared.protocol.SessionControl
import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * Local SOCKS5 (CONNECT) server on 127.0.0.1:[port]. Each accepted stream becomes one data-plane
 * connection id; its first frame starts with the destination (atyp, port BE, address) and an
 * empty frame closes the stream either way. Destinations equal to the data-plane host itself go
 * direct ([launchBypass]) so the client's own connections are not looped into the tunnel.
 */
class Socks5Server(val dataPlane: DataPlaneClient, private val port: Int) {
    private val selector = SelectorManager(Dispatchers.IO)
    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null
    private var receiveJob: Job? = null
    /**
     * Maps each stream id to the queue of inbound payloads for that client. Entries are added in
     * relayThroughDataPlane and removed on an empty frame or when the writer job ends.
     */
    private val streams = ConcurrentHashMap<Int, Channel<ByteArray>>()
    /**
     * Starts at 1, and ids 0 and SessionControl.CONN_KICK are skipped when ids are handed out.
     */
    private val nextStreamId = AtomicInteger(1)

    /**
     * Binds and accepts clients in [scope]. With [ownReceiveLoop] the server also runs the
     * data-plane receive loop itself (no system TUN reads it).
     */
    suspend fun start(scope: CoroutineScope, ownReceiveLoop: Boolean) {
        // Binds only the loopback interface, so other hosts cannot reach the proxy.
        val server = aSocket(selector).tcp().bind("127.0.0.1", port)
        serverSocket = server
        ConnectionLog.i("SOCKS5 listening on ${server.localAddress}")
        if (ownReceiveLoop) {
            receiveJob = scope.launch { runDataPlaneLoop() }
        }
        acceptJob = scope.launch {
            while (isActive) {
                val client = try {
                    server.accept()
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // Any other accept failure, such as the socket being closed by stop, ends the
                    // accept loop.
                    break
                }
                // Each client runs as a child of the accept job, so cancelling acceptJob also
                // cancels live clients.
                launch { serveAcceptedClient(client, this) }
            }
        }
    }

    fun stop() {
        acceptJob?.cancel()
        receiveJob?.cancel()
        try { serverSocket?.close() } catch (_: Exception) {}
        // Closing every queue lets the writer jobs finish, and the map is then cleared so late
        // frames are dropped.
        streams.values.forEach { it.close() }
        streams.clear()
        try { selector.close() } catch (_: Exception) {}
    }

    /** Frames from the data plane for SOCKS streams; stream 0 (VPN downlink) has no reader here. */
    fun receiveHandler(): suspend (Int, ByteArray) -> Unit = { id, payload -> forwardInbound(id, payload) }

    fun dispatchInbound(streamId: Int, payload: ByteArray) {
        // Frames for ids with no queue, such as stream 0 or an already closed stream, are dropped.
        val channel = streams[streamId] ?: return
        // An empty payload is the close marker: the queue is removed and closed so its writer job
        // can end.
        if (payload.isEmpty()) {
            streams.remove(streamId)
            channel.close()
        } else {
            // The queue is unlimited, so trySend never waits for capacity.
            channel.trySend(payload)
        }
    }

    suspend fun handleClient(clientSocket: Socket, scope: CoroutineScope) {
        val input = clientSocket.openReadChannel()
        val output = clientSocket.openWriteChannel(autoFlush = true)
        try {
            // The greeting is the version plus a method count. The methods are read and ignored,
            // and the reply always selects method 0, no authentication.
            val greeting = readBytes(input, 2)
            if (greeting[0].toInt() != 5) throw Exception("not SOCKS5")
            readBytes(input, greeting[1].toInt() and 0xFF)
            output.writeFully(byteArrayOf(5, 0))
            // The request header is version, command, reserved byte and address type. Address type
            // 1 is IPv4, 3 is a length-prefixed domain and 4 is IPv6.
            val req = readBytes(input, 4)
            val atyp = req[3].toInt()
            val addr = when (atyp) {
                1 -> readBytes(input, 4)
                3 -> readBytes(input, 1).let { it + readBytes(input, it[0].toInt() and 0xFF) }
                4 -> readBytes(input, 16)
                else -> throw Exception("bad address type $atyp")
            }
            val portBytes = readBytes(input, 2)
            // The address and port are read before the command check. A non-CONNECT command gets
            // reply code 7, command not supported, and the socket is closed.
            if (req[1].toInt() != 1) {
                output.writeFully(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
                clientSocket.close()
                return
            }
            val host = when (atyp) {
                1 -> addr.joinToString(".") { (it.toInt() and 0xFF).toString() }
                // Drops the length byte and decodes the rest as UTF-8.
                3 -> addr.copyOfRange(1, addr.size).decodeToString()
                else -> java.net.InetAddress.getByAddress(addr).hostAddress.orEmpty()
            }
            // The port is big-endian: bytes 0x01 0xBB give 443.
            val destPort = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)
            // A plain string compare, so the data-plane host only matches when the request writes
            // it the same way.
            if (host == dataPlane.serverAddress.hostname || host == dataPlane.tcpConnectHost) {
                // Connecting before the success reply means a failed connect goes to the catch and
                // closes the client with no reply.
                val remote = aSocket(selector).tcp().connect(host, destPort)
                output.writeFully(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                scope.launchBypass(
                    input, remote.openWriteChannel(autoFlush = true), remote,
                    remote.openReadChannel(), output, clientSocket,
                )
                return
            }
            // The header keeps the domain's length byte: domain "a.b" on port 80 gives 3, 0, 80,
            // 3, 'a', '.', 'b'.
            relayThroughDataPlane(byteArrayOf(atyp.toByte()) + portBytes + addr, input, output, clientSocket, scope)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Any handshake or connect failure just closes the client socket.
            clientSocket.close()
        }
    }

    private suspend fun relayThroughDataPlane(
        header: ByteArray,
        input: ByteReadChannel,
        output: ByteWriteChannel,
        clientSocket: Socket,
        scope: CoroutineScope,
    ) {
        var id = nextStreamId.getAndIncrement()
        // Draws again until the id is neither 0 nor CONN_KICK.
        while (id == 0 || id == SessionControl.CONN_KICK) id = nextStreamId.getAndIncrement()
        // Unlimited so that dispatchInbound never suspends or drops data for a slow client.
        val channel = Channel<ByteArray>(Channel.UNLIMITED)
        streams[id] = channel
        // Success, with an all-zero IPv4 bind address, is sent before the data plane has reached
        // the destination.
        output.writeFully(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // The writer drains the queue to the client, and the id is unregistered once it ends.
        scope.launch {
            clientWriterJob(channel, output, clientSocket)
            streams.remove(id)
        }
        val buffer = ByteArray(8192)
        try {
            // The first client bytes ride with the destination so the exit sees them at once.
            val first = withTimeoutOrNull(250) { input.readAvailable(buffer) } ?: 0
            dataPlane.send(header + buffer.copyOf(first.coerceAtLeast(0)), id, isFirst = true, headerLen = header.size)
            // At end of input (-1), the header has gone with no data and the finally block sends
            // the close frame.
            if (first < 0) return
            while (true) {
                val n = input.readAvailable(buffer)
                if (n < 0) break
                // Each chunk is copied because buffer is reused on the next read.
                if (n > 0) dataPlane.send(buffer.copyOf(n), id)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        } finally {
            // An empty frame closes the stream on the data plane whether the client ended normally
            // or failed, and send errors here are ignored.
            try { dataPlane.send(ByteArray(0), id) } catch (_: Exception) {}
        }
    }

    private suspend fun readBytes(input: ByteReadChannel, n: Int): ByteArray {
        val out = ByteArray(n)
        // Skips the read for zero, as with a greeting that lists no methods.
        if (n > 0) input.readFully(out)
        return out
    }
}
