package world.invibe.ximera.shared.net

import io.ktor.network.sockets.Socket
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches the bidirectional bypass relay. Two coroutines are launched for each
 * connection pair: one relaying client->remote and another relaying remote->client.
 * The returned Job is the one relaying remote->client.
 */
internal fun CoroutineScope.launchBypass(
    clientInput: ByteReadChannel,
    remoteOutput: ByteWriteChannel,
    remoteSocket: Socket,
    remoteInput: ByteReadChannel,
    clientOutput: ByteWriteChannel,
    clientSocket: Socket,
): Job {
    // This job is not returned, so cancelling the returned Job does not stop it.
    launch {
        clientToRemoteRelay(clientInput, remoteOutput, remoteSocket)
    }
    // The returned job finishes once the remote side ends or fails, after closing the client
    // socket.
    return launch {
        remoteToClientRelay(remoteInput, clientOutput, clientSocket)
    }
}
