package world.invibe.ximera.shared.net

import io.ktor.network.sockets.Socket
import kotlinx.coroutines.CoroutineScope

/**
 * Handles one accepted SOCKS5 client socket within [scope].
 */
internal suspend fun Socks5Server.serveAcceptedClient(clientSocket: Socket, scope: CoroutineScope) {
    // Passes scope through unchanged; this wrapper adds no handling or cleanup itself.
    handleClient(clientSocket, scope)
}
