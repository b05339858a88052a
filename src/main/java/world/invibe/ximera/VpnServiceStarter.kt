/*
 * Starts, stops and toggles the VPN service by sending it connect or disconnect intents, and
 * spreads status changes to app receivers, the widget and the quick settings tile. When connect
 * gets no arguments, it uses the saved token and last server from VpnStateHolder. It returns
 * before sending anything if there is no token or VPN permission is missing. Every intent goes
 * through startService, which picks a foreground start on Android O and later.
 */
package world.invibe.ximera

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.TileService

import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus
import world.invibe.ximera.shared.vpn.AndroidVpnRestartPolicy

object VpnServiceStarter {
    const val ACTION_STATUS_CHANGED = "world.invibe.ximera.VPN_STATUS_CHANGED"

    fun connect(context: Context,
                token: String = VpnStateHolder.savedToken.value,
        serverAddr: String? = null, serverPort: Int? = null,
        serverTcpPort: Int? = null): Boolean {
        if (token.isEmpty()) return false
        // VpnService.prepare returns a non-null intent while the user still has to grant VPN
        // permission; this method can't show that dialog, so it returns false and leaves asking to
        // the caller.
        if (VpnService.prepare(context) != null) return false

        val intent = Intent(context, XimeraVpnService::class.java).apply {
            action = AndroidVpnRestartPolicy.ACTION_CONNECT
            putExtra("token", token)
            // A blank address or non-positive port falls back to the last server in
            // VpnStateHolder, so serverPort 0 uses lastServerPort.
            val addr = serverAddr?.takeIf { it.isNotEmpty() } ?: VpnStateHolder.lastServerAddress.value
            val port = serverPort?.takeIf { it > 0 } ?: VpnStateHolder.lastServerPort.value
            // Server extras are sent only together, when both address and port are usable;
            // otherwise the intent carries just the token.
            if (addr.isNotEmpty() && port > 0) {
                putExtra("server_addr", addr)
                putExtra("server_port", port)
                putExtra("server_tcp_port",
                    serverTcpPort ?: VpnStateHolder.lastServerTcpPort.value)
            }
        }
        startService(context, intent)
        return true
    }

    fun disconnect(context: Context) {
        val intent = Intent(context, XimeraVpnService::class.java).apply {
            action = AndroidVpnRestartPolicy.ACTION_DISCONNECT
        }
        startService(context, intent)
    }

    /**
     * Disconnecting always returns true; connecting returns connect's result, so false means no
     * token or no VPN permission.
     */
    fun toggle(context: Context): Boolean {
        return when (VpnStateHolder.status.value) {
            VpnStatus.CONNECTED, VpnStatus.CONNECTING -> {
                disconnect(context)
                true
            }
            else -> connect(context)
        }
    }

    fun notifyStatusChanged(context: Context) {
        // setPackage keeps the broadcast inside this app, where the tile's receiver listens for
        // it.
        context.sendBroadcast(Intent(ACTION_STATUS_CHANGED).setPackage(context.packageName))

        VpnAppWidgetProvider.requestUpdate(context)

        // Any exception from requestListeningState is swallowed, so a failed tile request can't
        // break the status notification.
        try {
            TileService.requestListeningState(
                context,
                ComponentName(context, VpnTileService::class.java),
            )
        } catch (e: Exception) {
        }
    }

    private fun startService(context: Context, intent: Intent) {
        // From Android O a service started this way must call startForeground soon after it
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
