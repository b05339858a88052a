package world.invibe.ximera.shared

import world.invibe.ximera.shared.net.DataPlaneClient

/** Starts the attempt's data-plane client with its default start options. */
internal suspend fun startAttemptClient(attemptClient: DataPlaneClient) {
    // No timeout here; connectAttempt wraps this call in a 10-second limit.
    // Exceptions from start() reach the caller; nothing is caught here.
    attemptClient.start()
}
