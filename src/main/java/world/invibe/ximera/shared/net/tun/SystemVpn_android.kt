/*
 * Ignores its arguments and always returns null, so no VPN session is started here.
 */
package world.invibe.ximera.shared.net.tun

import kotlinx.coroutines.CoroutineScope
import world.invibe.ximera.shared.net.DataPlaneClient

fun startSystemVpnTunnel(
    dataPlane: DataPlaneClient,
    bypassIpv4: List<String>,
    scope: CoroutineScope,
): SystemVpnSession? = null
