package world.invibe.ximera.shared.net

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import world.invibe.ximera.shared.viewmodel.ConnectionLog

object ConnectRace {
    /**
     * Groups consecutive attempts that target the same server address.
     */
    fun groups(attempts: List<ConnectAttempt>): List<List<ConnectAttempt>> {
        if (attempts.isEmpty()) return emptyList()
        val out = mutableListOf<MutableList<ConnectAttempt>>()
        for (attempt in attempts) {
            val bucket = out.lastOrNull()
            // Only adjacent attempts merge, so the same address appearing later starts a new
            // group.
            if (bucket != null && bucket.first().server.address == attempt.server.address) {
                bucket.add(attempt)
            } else {
                out.add(mutableListOf(attempt))
            }
        }
        return out
    }

    /**
     * Runs [blocks] in parallel; the first to succeed wins and the rest are cancelled.
     * [onLose] receives each result that completes after a winner has already been chosen.
     * A single block is run directly under the timeout.
     */
    suspend fun <T> firstSuccess(
        label: String,
        timeoutMs: Long,
        onLose: (T) -> Unit,
        blocks: List<suspend () -> T>,
    ): T = coroutineScope {
        require(blocks.isNotEmpty()) { "empty race" }
        if (blocks.size == 1) {
            // A lone block never triggers onLose, and its failure propagates unchanged.
            return@coroutineScope withTimeout(timeoutMs) { blocks[0]() }
        }

        ConnectionLog.i("Race: $label")
        val winner = CompletableDeferred<T>()
        var lastFailure: Throwable? = null
        val jobs = blocks.map { block ->
            launch {
                try {
                    val result = block()
                    // complete returns false once a winner exists, so this result is never
                    // returned.
                    if (!winner.complete(result)) {
                        onLose(result)
                    }
                } catch (e: Throwable) {
                    // other attempts may still win or the group fails together
                    lastFailure = e
                }
            }
        }
        // When every block has failed, the group fails at once with the last real error.
        launch {
            jobs.joinAll()
            winner.completeExceptionally(lastFailure ?: IllegalStateException("race ended without a result"))
        }

        try {
            withTimeout(timeoutMs) { winner.await() }
        } catch (e: Throwable) {
            // After a timeout, only a success that has already completed is returned; blocks
            // still running are not waited for.
            if (!winner.isCompleted) throw e
            winner.getCompleted()
        } finally {
            // This also runs after a winner is returned, stopping blocks still in flight.
            jobs.forEach { it.cancel() }
        }
    }
}
