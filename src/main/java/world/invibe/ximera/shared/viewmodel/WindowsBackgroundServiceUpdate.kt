/*
 * Applies a background-service change, reads the installed state back into the view model and logs
 * which outcome happened: registered, removed or failed. A reported success is logged by whether
 * the service is now installed, and the busy flag is cleared in finally.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.isWindowsBackgroundServiceInstalled
import world.invibe.ximera.setWindowsBackgroundServiceEnabled

internal fun windowsBackgroundServiceUpdate(viewModel: VpnViewModel, enabled: Boolean) {
    try {
        val success = setWindowsBackgroundServiceEnabled(enabled)
        val installed = isWindowsBackgroundServiceInstalled()
        viewModel._windowsBackgroundService.value = installed
        when {
            success && installed -> ConnectionLog.i("VPN registered as a Windows background service")
            success && !installed -> ConnectionLog.i("Windows background service removed")
            else -> ConnectionLog.w("Could not change Windows background service")
        }
    } finally {
        viewModel._windowsBackgroundServiceBusy.value = false
    }
}
