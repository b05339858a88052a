/*
 * Reacts to the relay toggle only while connected; in any other state it does nothing.
 */
package world.invibe.ximera

import android.util.Log
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

class RelayToggleRestart(private val service: XimeraVpnService) {
    suspend operator fun invoke(value: Boolean) {
        if (VpnStateHolder.status.value == VpnStatus.CONNECTED) {
            val token = VpnStateHolder.savedToken.value
            // With a saved token, the VPN restarts and keeps its current server; with an empty
            // token it falls back to a TUN update.
            if (token.isNotEmpty()) { Log.i("XimeraVpn", "Relay toggled while connected, restarting VPN..."); service.restartVpnPreservingServer(token) } else service.triggerTunUpdate()
        }
    }
}
