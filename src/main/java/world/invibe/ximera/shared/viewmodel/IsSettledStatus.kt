/*
 * Decides whether a status ends the settings wait, remembering earlier connect progress.
 */
package world.invibe.ximera.shared.viewmodel

import kotlin.jvm.internal.Ref
import world.invibe.ximera.shared.vpn.AndroidAlwaysOnSettingsPolicy

internal fun isSettledStatus(status: VpnStatus, sawConnecting: Ref.BooleanRef): Boolean {
    // Only ever set to true here, so progress seen once persists across later calls.
    if (AndroidAlwaysOnSettingsPolicy.marksConnectProgress(status)) sawConnecting.element = true
    return AndroidAlwaysOnSettingsPolicy.isTerminalForSettingsWait(status, sawConnecting.element)
}
