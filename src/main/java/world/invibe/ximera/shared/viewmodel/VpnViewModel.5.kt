package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import world.invibe.ximera.shared.XimeraClient
import world.invibe.ximera.shared.inbox.AppForeground
import world.invibe.ximera.shared.net.ControlPlaneClient

/**
 * Main VPN state management ViewModel.
 */
class VpnViewModel : ViewModel() {

    // ── Private mutable state ─────────────────────────────────────────────────

    private var client: XimeraClient? = null

    private var fullChainLatencyJob: Job? = null
    private var inboxJob: Job? = null
    private var pingJob: Job? = null

    private val _isLoggedIn = MutableStateFlow(false)

    /** Servers annotated with last-measured ping. */
    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())

    /** Non-null when a VPN toggle is requested; cleared via [vpnTriggered]. */
    private val _vpnTrigger = MutableStateFlow<String?>(null)

    internal val _fullChainLatency = MutableStateFlow<Long?>(null)

    val showBatteryPrompt: StateFlow<Boolean> = _showBatteryPrompt

    val showKillSwitchHelp: StateFlow<Boolean> = _showKillSwitchHelp

    val showAlwaysOnHelp: StateFlow<Boolean> = _showAlwaysOnHelp

    val alwaysOnSettingsBusy: StateFlow<Boolean> = _alwaysOnSettingsBusy

    fun onAppForegroundStateChanged(isInForeground: Boolean) {
        AppForeground.setActive(isInForeground)
        if (isInForeground) {
            startPeriodicPings()
            scanVpnAwareApps()
            if (_isLoggedIn.value) {
                viewModelScope.launch { fetchServers() }
                refreshInbox()
            }
        } else {
            // Pings stop in the background; the next foreground event starts them again.
            pingJob?.cancel()
            pingJob = null
        }
    }

    /**
     * Measures the control-plane round trip every 5s while connected.
     * Sets _fullChainLatency to the elapsed time when below 3500ms, otherwise (or on failure) to null.
     */
    private fun startFullChainLatencyMeasurement() {
        // Cancels any earlier loop so only one measurement runs at a time.
        fullChainLatencyJob?.cancel()
        fullChainLatencyJob = viewModelScope.launch {
            while (isActive) {
                if (status.value == VpnStatus.CONNECTED) {
                    try {
                        val client = ControlPlaneClient(controlPlaneUrls())
                        // Monotonic mark, so wall-clock changes do not skew the measured latency.
                        val start = TimeSource.Monotonic.markNow()
                        withTimeoutOrNull(3000) { client.latencyProbe() }
                        val latency = start.elapsedNow().inWholeMilliseconds
                        if (latency < 3500) {
                            _fullChainLatency.value = latency
                        } else {
                            _fullChainLatency.value = null
                        }
                    } catch (_: Exception) {
                        _fullChainLatency.value = null
                    }
                }
                // The delay sits outside the status check, so while not connected the loop still
                // wakes every 5s to recheck the status.
                delay(5_000)
            }
        }
    }

    /** Starts polling the inbox every 30s. */
    private fun startInboxPolling() {
        if (!_isLoggedIn.value) return
        inboxJob?.cancel()
        inboxJob = viewModelScope.launch {
            while (isActive) {
                refreshInbox()
                delay(30_000)
            }
        }
    }

    private fun stopInboxPolling() {
        inboxJob?.cancel()
        inboxJob = null
    }

    /** One-shot inbox refresh: pulls rows + unread count and applies them to [AppInbox]. */
    fun refreshInbox() {
        val token = VpnStateHolder.savedToken.value
        // Skips the request when logged out or when there is no saved token.
        if (token.isNullOrBlank() || !_isLoggedIn.value) return
        viewModelScope.launch {
            try {
                val resp = callControlPlane { it.getInbox(token) }
                AppInbox.applyPoll(resp.notifications, resp.unread)
            } catch (e: Exception) {
                ConnectionLog.w("Inbox poll failed: ${e.message}")
            }
        }
    }

    /** Tells the server these inbox notifications were read. Optimistic: applies locally first. */
    fun markInboxRead(ids: List<Long>) {
        if (ids.isEmpty()) return
        // Marked read locally before the token check, so the UI updates even when there is no
        // token or the request fails. A failed ack is only logged and not rolled back.
        AppInbox.markReadLocal(ids)
        val token = VpnStateHolder.savedToken.value
        if (token.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                callControlPlane { it.markInboxRead(token, ids) }
            } catch (e: Exception) {
                ConnectionLog.w("Inbox ack failed: ${e.message}")
            }
        }
    }

    /** User dismissed the slide-in banner: clears it locally and acknowledges the row. */
    fun dismissInboxBanner() {
        // Read before dismissing, since dismissBanner clears the banner.
        val current = AppInbox.banner.value
        AppInbox.dismissBanner()
        // Only an unread banner is acknowledged; a banner already read sends no request.
        if (current != null && !current.read) markInboxRead(listOf(current.id))
    }

    /** Hides the banner without acknowledging it. */
    fun hideInboxBanner() {
        AppInbox.dismissBanner()
    }

    /** Forces a fresh server list fetch. */
    fun refreshServers() {
        if (_isLoggedIn.value) {
            viewModelScope.launch { fetchServers(forcePings = true) }
        }
    }

    /**
     * Starts periodic ping refresh every 30 seconds.
     * Runs regardless of VPN connection state, but only refreshes if servers are available.
     */
    private fun startPeriodicPings() {
        // Repeated foreground events replace the loop rather than stacking a second one.
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            while (isActive) {
                // Rechecked on every tick, so a later login or server list is picked up without
                // restarting the loop.
                if (_isLoggedIn.value && _availableServers.value.isNotEmpty()) {
                    refreshPings()
                }
                delay(30_000)  // Wait 30s before next refresh
            }
        }
    }

    fun vpnTriggered(processed: String) {
        // Clears the trigger only if it still equals the value the caller handled, so a newer
        // request set in the meantime is kept.
        _vpnTrigger.compareAndSet(processed, null)
    }

}
