package world.invibe.ximera.shared

import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.net.Socks5Server

internal suspend fun receiveInbound(
    dpClient: DataPlaneClient,
    client: XimeraClient,
    server: Socks5Server,
) {
    // Every received frame is routed by stream id through routeInbound.
    dpClient.receiveLoop { id, payload -> routeInbound(client, server, id, payload) }
}
