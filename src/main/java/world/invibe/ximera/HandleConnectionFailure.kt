/*
 * Handles a failed connection by recording a connection-limit kick when the transport reason
 * qualifies, then reporting an error and stopping the VPN.
 */
package world.invibe.ximera

import world.invibe.ximera.shared.protocol.SessionControl
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

internal suspend fun handleConnectionFailure(reason: String, service: XimeraVpnService) {
    if (SessionControl.isConnectionLimitTransport(reason)) {
        VpnStateHolder.applyConnectionLimitKick()
    }
    VpnStateHolder.updateStatus(VpnStatus.ERROR)
    service.stopVpn()
}
