package world.invibe.ximera.shared.net

import io.ktor.network.sockets.Socket
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully

/**
 * Copies data from the remote socket's input channel to the client's output channel
 * in fixed-size chunks until EOF or an error occurs.
 * Closes the client socket when the loop ends.
 */
internal suspend fun remoteToClientRelay(
    remoteInput: ByteReadChannel,
    clientOutput: ByteWriteChannel,
    clientSocket: Socket,
) {
    try {
        val buffer = ByteArray(4096)
        var bytesRead: Int
        // A return of -1 means the remote closed; any other count, including 0, is forwarded.
        while (remoteInput.readAvailable(buffer).also { bytesRead = it } != -1) {
            // Write just the filled prefix, as later buffer bytes are left from earlier reads.
            clientOutput.writeFully(buffer, 0, bytesRead)
        }
    } catch (e: Exception) {
        // Errors end the relay quietly; the socket is closed below
    } finally {
        // Closing the client socket makes the client-to-remote relay's read finish as well.
        clientSocket.close()
    }
}
