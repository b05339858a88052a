package world.invibe.ximera.shared.net

import io.ktor.network.sockets.BoundDatagramSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

private const val PROBE_CONN_ID = 1583218689

private const val TCP_CONNECT_TIMEOUT_MS = 5000L

class DataPlaneClient {

    /**
     * Проверка доступности по UDP: зашифрованный probe через [udpSocket], не дольше 8 с.
     */
    private suspend fun verifyUdpReachability(
        udpSocket: BoundDatagramSocket,
        encrypted: ByteArray
    ) {
        withContext(Dispatchers.IO) {
            withTimeout(8_000L) {
                verifyUdpReachabilityProbe(udpSocket, encrypted, this@DataPlaneClient)
            }
        }
    }
}
