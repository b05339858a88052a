/*
 * Checks that the server accepts TCP on its resolved TCP port, with a 3 s socket timeout. The
 * socket is closed at once, any connect failure is thrown to the caller, and the selector is
 * closed either way.
 */
package world.invibe.ximera.shared.viewmodel

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import kotlinx.coroutines.Dispatchers
import world.invibe.ximera.shared.protocol.ServerInfo

internal suspend fun checkServerTcpConnect(server: ServerInfo) {
    val selector = SelectorManager(Dispatchers.IO)
    try {
        val socket = aSocket(selector).tcp().connect(
            hostname = server.address,
            port = server.resolvedTcpPort(),
        ) { socketTimeout = 3_000 }
        socket.close()
    } finally {
        selector.close()
    }
}
