package world.invibe.ximera.shared.viewmodel

import io.ktor.network.selector.SelectorManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import world.invibe.ximera.shared.net.ServerPingCache

/**
 * Измеряет пинг одной группы серверов.
 *
 * [group] — список [ServerWithPing] одной группы.
 * TCP-пробу выполняем к первому серверу группы; результат применяется ко всем адресам группы.
 *
 * [limiter] — семафор, разделяемый между всеми задачами пинга:
 * ограничивает число одновременных проб и освобождает слот
 * сразу после получения результата, до отправки на UI-поток.
 */
internal class PingTask(
    private val group: List<ServerWithPing>,
    private val limiter: Semaphore,
    private val viewModel: VpnViewModel,
    private val relayOn: Boolean,
    private val selectorManager: SelectorManager,
) {
    suspend fun run() {
        // The group must be non-empty, because first() throws otherwise. Only this server is
        // probed.
        val representative = group.first().info
        val addresses = group.map { it.info.address }

        // limiter удерживается только на время TCP-пробы.
        val ping = limiter.withPermit {
            try {
                val pingTarget = ServerPingCache.pingTarget(representative, relayOn)
                viewModel.measurePing(pingTarget.first, pingTarget.second, selectorManager)
            } catch (e: Exception) {
                // A timeout counts as a failed probe and yields null. Any other cancellation is
                // rethrown so the parent scope can stop the task.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                null
            }
        }

        // Успешный замер — всегда кэшируем (overwrite stale-unreachable entries).
        // Null-замер: пишем в кэш ТОЛЬКО если там нет предыдущего значения,
        // чтобы не затереть прошлый успешный пинг.
        if (ping != null) {
            viewModel.pingCache.put(representative, ping, relayOn)
        } else {
            val cached = viewModel.pingCache.get(representative, relayOn)
            if (cached?.pingMs == null) {
                viewModel.pingCache.put(representative, null, relayOn)
            }
        }

        // This runs after the permit is released, so UI dispatch never holds a probe slot. The
        // same result goes to every address in the group.
        withContext(Dispatchers.Main) {
            viewModel.applyPingLater(addresses, ping)
        }
    }
}
