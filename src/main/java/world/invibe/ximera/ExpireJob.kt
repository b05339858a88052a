/*
 * Runs a polling loop that drains HTTP/3 probe replies whose time has come and sends each of them
 * to the TUN output.
 */
package world.invibe.ximera

import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import world.invibe.ximera.shared.net.tun.Http3PathProbe

class ExpireJob(
    private val http3: Http3PathProbe,
    private val tunLock: Any,
    private val tunOut: FileOutputStream,
) {
    // Every 250 ms, writes the expired HTTP/3 probe replies to the TUN; write failures are ignored.
    suspend operator fun invoke(scope: CoroutineScope) {
        // The loop stops only on cancellation; delay also throws when cancelled, so a stop can
        // take effect between polls.
        while (scope.isActive) {
            delay(250)
            // The current wall-clock time in milliseconds is passed, so the probe decides against
            // it which replies are due.
            val expired = http3.takeExpiredReplies(System.currentTimeMillis())
            expired.forEach { response ->
                try {
                    TunWriter.writeToTun(tunLock, tunOut, response)
                } catch (e: Exception) {
                }
            }
        }
    }
}
