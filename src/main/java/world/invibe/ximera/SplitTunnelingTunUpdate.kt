/*
 * Asks the service for a TUN update when split tunneling is toggled while connected; the new value
 * goes unused.
 */
package world.invibe.ximera

import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

class SplitTunnelingTunUpdate(private val service: XimeraVpnService) {
    suspend operator fun invoke(value: Boolean) { if (VpnStateHolder.status.value == VpnStatus.CONNECTED) service.triggerTunUpdate() }
}
