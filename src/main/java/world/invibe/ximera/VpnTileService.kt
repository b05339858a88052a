/*
 * Quick settings tile that shows the VPN state and toggles it on tap. While the system has the
 * tile listening, a receiver for VpnServiceStarter.ACTION_STATUS_CHANGED redraws the tile on each
 * status broadcast. The receiver is registered in onStartListening and removed in onStopListening,
 * so these redraws only happen between those calls. Labels and state come from VpnStateHolder.
 */
package world.invibe.ximera

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import world.invibe.ximera.shared.util.AndroidSettings
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

class VpnTileService : TileService() {

    private val receiver =
        object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: Intent) {
                refreshTile()
            }
        }

    override fun onStartListening() {
        // Stores the application context in AndroidSettings before any shared state is read or the
        // tile is drawn.
        AndroidSettings.setAppContext(applicationContext)
        // Android 13 added the overload that takes an export flag; earlier releases only have the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                receiver,
                IntentFilter(VpnServiceStarter.ACTION_STATUS_CHANGED),
                Context.RECEIVER_EXPORTED,
            )
        } else {
            registerReceiver(receiver, IntentFilter(VpnServiceStarter.ACTION_STATUS_CHANGED))
        }
        // Draws the current state at once, since broadcasts sent while the tile wasn't listening
        // were never received.
        refreshTile()
    }

    override fun onStopListening() {
        // Exceptions are swallowed because unregistering a receiver that isn't registered throws.
        try {
            unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
    }

    override fun onClick() {
        AndroidSettings.setAppContext(applicationContext)
        val hasConfig = VpnStateHolder.savedToken.value.isNotEmpty()

        // Toggling needs a saved token and granted VPN permission; otherwise the app's launch
        // activity opens so the user can set up or grant it.
        if (hasConfig && VpnService.prepare(this) == null) {
            VpnServiceStarter.toggle(this)
            // Redraws at once; the status is read again whenever an ACTION_STATUS_CHANGED
            // broadcast arrives.
            refreshTile()
        } else {
            val launch = packageManager.getLaunchIntentForPackage(packageName)
            if (launch != null) {
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivityAndCollapse(launch)
            }
        }
    }

    private fun refreshTile() {
        // qsTile is null when no tile is bound, and then there is nothing to draw.
        val tile = qsTile ?: return

        // When the tile is turned off in VpnStateHolder, it is shown as unavailable and its label,
        // subtitle and icon are left as they are.
        if (!VpnStateHolder.qsTileEnabled.value) {
            tile.state = Tile.STATE_UNAVAILABLE
            tile.updateTile()
            return
        }

        val status = VpnStateHolder.status.value
        when (status) {
            VpnStatus.CONNECTED -> {
                tile.state = Tile.STATE_ACTIVE
                tile.label = "Ximera Connected"
            }
            VpnStatus.CONNECTING -> {
                tile.state = Tile.STATE_ACTIVE
                tile.label = "Connecting…"
            }
            VpnStatus.ERROR -> {
                tile.state = Tile.STATE_INACTIVE
                tile.label = "Connection Error"
            }
            else -> {
                tile.state = Tile.STATE_INACTIVE
                tile.label = "Ximera"
            }
        }

        // Tile.subtitle only exists from Android Q, so older releases show the label alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle =
                when (status) {
                    VpnStatus.CONNECTED -> "Secure"
                    VpnStatus.CONNECTING -> "..."
                    VpnStatus.ERROR -> "Failed"
                    else -> "Ready"
                }
        }

        tile.icon = Icon.createWithResource(this, android.R.drawable.ic_lock_lock)
        tile.updateTile()
    }
}
