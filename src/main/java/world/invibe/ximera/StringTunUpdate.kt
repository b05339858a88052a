/*
 * Triggers a TUN update on a string setting change while connected; the string itself is not read.
 */
package world.invibe.ximera

import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

class StringTunUpdate(private val service: XimeraVpnService) {
    suspend operator fun invoke(value: String) { if (VpnStateHolder.status.value == VpnStatus.CONNECTED) service.triggerTunUpdate() }
}
