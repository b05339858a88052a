/*
 * Starts one PingTask per server group, all sharing one SelectorManager and a semaphore sized by
 * ServerPingCache.MAX_CONCURRENT_PINGS, and waits for all of them before closing the selector.
 */
package world.invibe.ximera.shared.viewmodel

import io.ktor.network.selector.SelectorManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

import world.invibe.ximera.shared.net.ServerPingCache

/**
 * Открывает [SelectorManager] и запускает задачи пинга с ограниченным параллелизмом (не более 6 одновременно).
 * Все задачи публикуют результат обратно на UI-поток по мере готовности.
 */
internal class PingGroups(
    private val toMeasure: Map<String, List<ServerWithPing>>,
    private val viewModel: VpnViewModel,
    private val relayOn: Boolean,
) {
    suspend fun run(scope: CoroutineScope): List<Unit> {
        val selectorManager = SelectorManager(Dispatchers.IO)
        val limiter = Semaphore(ServerPingCache.MAX_CONCURRENT_PINGS)
        try {
            // Map keys are ignored; an empty map launches nothing and returns an empty list.
            val tasks = toMeasure.values.map { group ->
                scope.async { PingTask(group, limiter, viewModel, relayOn, selectorManager).run() }
            }
            return tasks.awaitAll()
        } finally {
            // Runs whether awaitAll returns or throws, closing the selector shared by all tasks.
            @Suppress("EXPERIMENTAL_API_USAGE")
            selectorManager.close()
        }
    }
}
