package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.CancellationException
import world.invibe.ximera.shared.net.ControlPlaneClient

/**
 * A failed ping gives null; cancellation is passed on to the caller.
 */
internal suspend fun pingFullChain(cp: ControlPlaneClient): Any? = try {
    cp.latencyProbe()
} catch (e: Exception) {
    if (e is CancellationException) throw e
    null
}
