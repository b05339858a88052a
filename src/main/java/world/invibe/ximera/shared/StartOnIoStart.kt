package world.invibe.ximera.shared

import world.invibe.ximera.shared.net.DataPlaneClient

/** Starts the attempt's data-plane client with its default start options. */
internal suspend fun startOnIoStart(attemptClient: DataPlaneClient) {
    // Exceptions from start() reach the caller; nothing is caught here.
    attemptClient.start()
}
