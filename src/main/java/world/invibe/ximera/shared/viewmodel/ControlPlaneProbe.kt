package world.invibe.ximera.shared.viewmodel

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeout

/**
 * Проба доступности control-plane URL'ов: TCP-коннект к host:port с таймаутом 3 с.
 *
 * [run] останавливается на первом доступном URL и выставляет [anyReachable];
 * ошибка последней неудачной попытки пишется в [lastError].
 */
internal class ControlPlaneProbe(
    private val viewModel: VpnViewModel,
    private val anyReachable: Ref.BooleanRef,
    private val lastError: Ref.ObjectRef<String?>,
) {
    suspend fun run() {
        val selectorManager = SelectorManager(Dispatchers.IO)
        try {
            for (url in viewModel.controlPlaneUrls()) {
                try {
                    val afterScheme = url.removePrefix("http://").removePrefix("https://")
                    val hostPort = afterScheme.split("/").first()
                    val host = hostPort.split(":").first()
                    // Явный порт, иначе 443 для https и 80 для остального
                    val port = if (hostPort.contains(":"))
                        hostPort.split(":").last().toIntOrNull() ?: 80
                    else if (url.startsWith("https")) 443 else 80
                    // The connect itself is bounded too; socketTimeout covers only reads and writes.
                    withTimeout(3000) {
                        aSocket(selectorManager).tcp().connect(host, port) {
                            socketTimeout = 3000
                        }
                    }.close()
                    anyReachable.element = true
                    // Later URLs are skipped, and the finally block still closes the selector.
                    return
                } catch (e: Exception) {
                    // This is overwritten on each failure, so it keeps only the last URL's error.
                    lastError.element = e::class.simpleName + ": " + e.message
                }
            }
        } finally {
            @Suppress("EXPERIMENTAL_API_USAGE")
            selectorManager.close()
        }
    }
}
