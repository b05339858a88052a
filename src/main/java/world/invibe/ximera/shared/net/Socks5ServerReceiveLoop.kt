package world.invibe.ximera.shared.net

/** Runs the receive loop of [Socks5Server.dataPlane] for this server. */
internal suspend fun Socks5Server.runDataPlaneLoop() {
    // Suspends until receiveLoop returns; anything it throws propagates to the caller.
    dataPlane.receiveLoop(receiveHandler())
}
