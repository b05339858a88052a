package world.invibe.ximera.shared.net

import io.ktor.network.sockets.Socket
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.channels.Channel

/**
 * Writer job: Consumes data from the channel and writes it to the client output,
 * flushing after each chunk.
 * Closes the client socket when the loop exits (channel closed or error).
 */
internal suspend fun clientWriterJob(
    dataChannel: Channel<ByteArray>,
    output: ByteWriteChannel,
    socket: Socket,
) {
    try {
        // Ends only after the channel is closed and drained; each array is written whole.
        for (data in dataChannel) {
            output.writeFully(data)
            // Flushing per chunk sends small payloads at once instead of waiting for buffering.
            output.flush()
        }
    } catch (e: Exception) {
        // Errors end the writer quietly; the socket is closed below
    } finally {
        socket.close()
    }
}
