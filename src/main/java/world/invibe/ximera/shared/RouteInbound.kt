/*
 * Sends one inbound frame by its stream id. Id 0 goes to the system TUN injector. Other ids are
 * first offered to the system TUN and, unless it accepts them, go to the SOCKS5 server.
 */
package world.invibe.ximera.shared

import world.invibe.ximera.shared.net.Socks5Server

/** VPN downlink (StreamID 0) goes to TUN injector; SOCKS-bound frames go to the SOCKS5 server. */
internal suspend fun routeInbound(
    client: XimeraClient,
    server: Socks5Server,
    id: Int,
    payload: ByteArray,
) {
    // Stream id 0 is the VPN downlink; without a system TUN it is dropped.
    if (id == 0) {
        client.systemTun?.injectInbound(payload)
    } else {
        // Give the system-TUN path first refusal on per-port streams.
        client.systemTun?.onL4Inbound(id, payload)?.let { if (it) return }
        // Reached when there is no system TUN or it returned false.
        server.dispatchInbound(id, payload)
    }
}
