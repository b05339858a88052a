/*
 * Forwards each inbound stream payload unchanged to the Socks5Server's dispatchInbound.
 */
package world.invibe.ximera.shared.net

internal suspend fun Socks5Server.forwardInbound(
    streamId: Int, payload: ByteArray
) = dispatchInbound(streamId, payload)
