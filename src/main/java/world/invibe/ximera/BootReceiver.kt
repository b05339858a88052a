package world.invibe.ximera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import world.invibe.ximera.shared.util.AndroidSettings
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.vpn.AndroidVpnRestartPolicy

/** Starts the VPN after boot or an app update when the restart policy allows it. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        AndroidSettings.setAppContext(context.applicationContext)
        val allowed = AndroidVpnRestartPolicy.shouldAutostartAfterBootOrUpdate(
            hasToken = VpnStateHolder.savedToken.value.isNotEmpty(),
            autoConnectOnBoot = VpnStateHolder.autoConnectOnBoot.value,
            keepAlive = VpnStateHolder.vpnKeepAlive.value,
        )
        // connect() itself refuses without VPN consent.
        if (allowed) VpnServiceStarter.connect(context)
    }
}
