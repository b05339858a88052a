package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient

/**
 * Exceptions thrown by the ping are caught here and never reach the caller.
 */
internal suspend fun pingFullChain(cp: ControlPlaneClient): Any? = try {
    cp.latencyProbe()
} catch (e: Exception) {
}
