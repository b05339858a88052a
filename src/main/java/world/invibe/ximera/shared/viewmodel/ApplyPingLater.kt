/*
 * Forwards a measured ping, or null, to applyPingToAddresses unchanged.
 */
package world.invibe.ximera.shared.viewmodel

internal suspend fun VpnViewModel.applyPingLater(addresses: List<String>, ping: Long?) {
    applyPingToAddresses(addresses, ping)
}
