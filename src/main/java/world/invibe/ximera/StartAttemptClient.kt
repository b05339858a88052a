/*
 * Starts a data-plane client for one attempt, keeping handshake-failure logging switched on.
 */
package world.invibe.ximera

import world.invibe.ximera.shared.net.DataPlaneClient

internal suspend fun startAttemptClient(client: DataPlaneClient) {
    client.start(suppressHandshakeFailureLogs = false)
}
