/*
 * Sends the encrypted bytes as one datagram to the client's server address, then suspends until
 * the socket yields any datagram and logs its size. The reply's sender and content are not
 * checked, and nothing here bounds the wait, so without a reply it suspends until cancelled.
 */
package world.invibe.ximera.shared.net

import io.ktor.network.sockets.BoundDatagramSocket
import io.ktor.network.sockets.Datagram
import io.ktor.utils.io.core.ByteReadPacket
import io.ktor.utils.io.core.readBytes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import world.invibe.ximera.shared.viewmodel.ConnectionLog

/** UDP probe: sends the encrypted packet to the server and waits for one reply datagram. */
internal suspend fun CoroutineScope.verifyUdpReachability(
    socket: BoundDatagramSocket,
    encrypted: ByteArray,
    client: DataPlaneClient,
) {
    val receiver = async { socket.receive() }
    socket.send(Datagram(ByteReadPacket(encrypted), client.serverAddress))
    val reply = receiver.await()
    val replyBytes = reply.packet.readBytes()
    ConnectionLog.i("UDP probe OK (${replyBytes.size} bytes)")
}
