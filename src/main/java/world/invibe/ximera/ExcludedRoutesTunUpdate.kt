/*
 * Asks the service for a TUN update when the excluded routes change, only while connected; the
 * route list itself goes unused.
 */
package world.invibe.ximera

import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

class ExcludedRoutesTunUpdate(private val service: XimeraVpnService) {
    suspend operator fun invoke(routes: List<String>) { if (VpnStateHolder.status.value == VpnStatus.CONNECTED) service.triggerTunUpdate() }
}
