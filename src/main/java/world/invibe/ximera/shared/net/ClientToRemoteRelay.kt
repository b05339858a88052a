package world.invibe.ximera.shared.net

import io.ktor.network.sockets.Socket
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully

/**
 * Copies data from the client's input channel to the remote socket's output channel
 * in fixed-size chunks until EOF or an error occurs.
 * Closes the remote socket when the loop ends.
 */
internal suspend fun clientToRemoteRelay(
    clientInput: ByteReadChannel,
    remoteOutput: ByteWriteChannel,
    remoteSocket: Socket,
) {
    try {
        val buffer = ByteArray(4096)
        var bytesRead: Int
        // readAvailable returns -1 only at end of input; a 0-byte read just writes nothing and
        // loops again.
        while (clientInput.readAvailable(buffer).also { bytesRead = it } != -1) {
            // Only the first bytesRead bytes are sent, since the reused buffer keeps stale data
            // past them.
            remoteOutput.writeFully(buffer, 0, bytesRead)
        }
    } catch (e: Exception) {
        // Errors end the relay quietly; the socket is closed below
    } finally {
        // Closing the remote socket also ends the remote-to-client relay that reads from it.
        remoteSocket.close()
    }
}
