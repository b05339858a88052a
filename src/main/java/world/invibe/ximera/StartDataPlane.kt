/*
 * Starts the data-plane client by calling start with false.
 */
package world.invibe.ximera

import world.invibe.ximera.shared.net.DataPlaneClient

internal suspend fun DataPlaneClient.startDataPlane() {
    start(false)
}
