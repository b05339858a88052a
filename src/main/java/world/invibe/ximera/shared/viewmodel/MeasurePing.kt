package world.invibe.ximera.shared.viewmodel

import io.ktor.network.selector.SelectorManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.time.TimeSource
import world.invibe.ximera.shared.net.ServerPingCache

// Returns the TCP connect time in milliseconds, or null on failure or timeout; other cancellations propagate.
suspend fun measurePing(selectorManager: SelectorManager, host: String, port: Int): Long? = try {
    // Elapsed time is read only after close, so it includes closing the socket.
    val mark = TimeSource.Monotonic.markNow()
    val socket = withTimeout(ServerPingCache.CONNECT_TIMEOUT_MS) { connectSocket(selectorManager, host, port) }
    socket.close()
    mark.elapsedNow().inWholeMilliseconds
} catch (e: Exception) {
    // TimeoutCancellationException is a CancellationException, so it is excluded here to return
    // null; other cancellations are rethrown.
    if (e is CancellationException && e !is TimeoutCancellationException) throw e
    null
}
