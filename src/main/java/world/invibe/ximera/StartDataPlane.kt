package world.invibe.ximera

import world.invibe.ximera.shared.net.DataPlaneClient

private suspend fun DataPlaneClient.startDataPlane() {
    // Suspends until start returns, and always passes false.
    start(false)
}
