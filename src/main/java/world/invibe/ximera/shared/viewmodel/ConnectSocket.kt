/*
 * Opens a TCP connection with noDelay set, which disables Nagle's algorithm; measurePing times
 * this connect.
 */
package world.invibe.ximera.shared.viewmodel

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket

internal suspend fun connectSocket(selectorManager: SelectorManager, host: String, port: Int): Socket =
    aSocket(selectorManager).tcp().connect(host, port) { noDelay = true }
