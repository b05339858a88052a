/*
 * Private view-model extension that delegates straight to fetchServers with no added steps.
 */
package world.invibe.ximera.shared.viewmodel

/**
 * Any failure from fetchServers reaches the caller.
 */
private suspend fun VpnViewModel.fetchServersOnForeground() {
    fetchServers()
}
