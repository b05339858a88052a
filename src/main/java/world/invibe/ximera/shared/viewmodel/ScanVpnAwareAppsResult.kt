/*
 * Runs the VPN-aware package scan using VpnStateHolder's shared scan cache.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.VpnAwareScanResult
import world.invibe.ximera.scanVpnAwarePackages

internal fun scanVpnAwareAppsResult(): VpnAwareScanResult =
    scanVpnAwarePackages(VpnStateHolder.vpnAwareScanCache())
