package world.invibe.ximera.shared

import world.invibe.ximera.shared.net.DataPlaneClient

internal suspend fun wonStart(attemptClient: DataPlaneClient) {
    // No timeout here; won wraps this call in a 10-second limit.
    attemptClient.start()
}
