package world.invibe.ximera

import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

class ExcludedAppsTunUpdate(private val service: XimeraVpnService) {
    /**
     * The app list is unused; only a connected VPN gets a TUN update.
     */
    suspend operator fun invoke(apps: List<String>) { if (VpnStateHolder.status.value == VpnStatus.CONNECTED) service.triggerTunUpdate() }
}
