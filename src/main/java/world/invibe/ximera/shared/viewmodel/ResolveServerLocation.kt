package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ServerGeoResolver
import world.invibe.ximera.shared.protocol.ServerInfo

/** Returns a copy of the server with its display location resolved. */
internal suspend fun resolveServerLocation(server: ServerInfo): ServerInfo {
    val resolved = ServerGeoResolver.resolveDisplayLocation(server.address, server.location)
    // Only location changes; all other fields are copied from the input.
    return server.copy(location = resolved)
}
