/*
 * Suspends while BootstrapChannels refreshes itself from its known control planes.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.BootstrapChannels

internal suspend fun refreshBootstrapChannels() {
    BootstrapChannels.refreshFromKnownControlPlanes()
}
