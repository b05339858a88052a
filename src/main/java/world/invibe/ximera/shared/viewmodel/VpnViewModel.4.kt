package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import world.invibe.ximera.installWindowsBackgroundService
import world.invibe.ximera.isAndroidPlatform
import world.invibe.ximera.isWindowsBackgroundServiceInstalled
import world.invibe.ximera.uninstallWindowsBackgroundService
import world.invibe.ximera.shared.ServerCatalog
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.EndpointDirectory
import world.invibe.ximera.shared.net.GuestTokenException
import world.invibe.ximera.shared.net.ServerPingCache
import world.invibe.ximera.shared.net.TokenCheckCache
import world.invibe.ximera.shared.protocol.ServerInfo

class VpnViewModel : ViewModel() {
    enum class SpeedTestPhase { IDLE, PING, DOWNLOAD, UPLOAD, DONE }

    private val status = VpnStateHolder.status

    /**
     * Read once, synchronously, when the view model is created; later changes made outside
     * setWindowsBackgroundService are not reflected.
     */
    private val _windowsBackgroundService = MutableStateFlow(isWindowsBackgroundServiceInstalled())
    private val _windowsBackgroundServiceBusy = MutableStateFlow(false)

    val connectionDurationSec: StateFlow<Long>
    val isDiagnosing: StateFlow<Boolean>
    val diagnosticResults: StateFlow<List<DiagnosticStep>>

    fun trafficHistoryForDays(days: Int) = VpnStateHolder.trafficHistoryForDays(days)
    fun trafficHistoryTotalForDays(days: Int): Long = VpnStateHolder.trafficHistoryTotalForDays(days)
    fun setLanguage(lang: String) = VpnStateHolder.setLanguage(lang)
    fun setTheme(theme: String) = VpnStateHolder.setTheme(theme)
    fun getEffectiveLanguage() = VpnStateHolder.getEffectiveLanguage()

    fun setRelayEnabled(enabled: Boolean) {
        VpnStateHolder.setRelayEnabled(enabled)
        // Relay state is part of the ping cache lookup, so cached pings no longer match after a
        // toggle and are re-measured. Skipped when logged out or when there is no server list to
        // ping.
        if (_isLoggedIn.value && _availableServers.value.isNotEmpty()) {
            viewModelScope.launch {
                refreshPings(force = true)
            }
        }
    }

    fun setSniEnabled(enabled: Boolean) = VpnStateHolder.setSniEnabled(enabled)
    fun addSniDomain(domain: String) = VpnStateHolder.addSniDomain(domain)
    fun removeSniDomain(domain: String) = VpnStateHolder.removeSniDomain(domain)
    fun setWhitelistRoutingEnabled(enabled: Boolean) = VpnStateHolder.setRelayEnabled(enabled)
    fun setSplitTunnelingEnabled(enabled: Boolean) = VpnStateHolder.setSplitTunnelingEnabled(enabled)
    fun setUseFragmentation(enabled: Boolean) = VpnStateHolder.setUseFragmentation(enabled)
    fun setPreferredIpType(type: String) = VpnStateHolder.setPreferredIpType(type)
    fun setKillSwitchEnabled(enabled: Boolean) = VpnStateHolder.setKillSwitchEnabled(enabled)
    fun setAutoConnect(enabled: Boolean) = VpnStateHolder.setAutoConnect(enabled)
    fun setAutoConnectOnBoot(enabled: Boolean) {
        VpnStateHolder.setAutoConnectOnBoot(enabled)
        // Only Android shows the Always-on help.
        if (enabled && isAndroidPlatform()) _showAlwaysOnHelp.value = true
    }

    /** Installs or removes the Windows background service off the main thread. Ignored while a
     *  change is still in progress or when the requested state is already in place. */
    fun setWindowsBackgroundService(enabled: Boolean) {
        // Both checks and the busy flag run on the caller's thread before the launch, so a second
        // tap can never start an overlapping install or uninstall.
        if (_windowsBackgroundServiceBusy.value) return
        if (_windowsBackgroundService.value == enabled) return
        _windowsBackgroundServiceBusy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (enabled) installWindowsBackgroundService() else uninstallWindowsBackgroundService()
                // Re-reads the real installed state instead of assuming `enabled`, so a failed or
                // partial install or uninstall leaves the flag matching the system.
                _windowsBackgroundService.value = isWindowsBackgroundServiceInstalled()
            } finally {
                // Clears busy even when install or uninstall throws; otherwise every later toggle
                // would return early at the first check.
                _windowsBackgroundServiceBusy.value = false
            }
        }
    }
    fun setAutoSendCrashReports(enabled: Boolean) = VpnStateHolder.setAutoSendCrashReports(enabled)
    fun setQsTileEnabled(enabled: Boolean) = VpnStateHolder.setQsTileEnabled(enabled)
    fun setCustomDns(dns: String) = VpnStateHolder.setCustomDns(dns)
    fun addExcludedApp(packageName: String) = VpnStateHolder.addExcludedApp(packageName)
    fun removeExcludedApp(packageName: String) = VpnStateHolder.removeExcludedApp(packageName)
    fun setExcludedApps(apps: List<String>) = VpnStateHolder.setExcludedApps(apps)
    fun addExcludedRoute(route: String) = VpnStateHolder.addExcludedRoute(route)
    fun removeExcludedRoute(route: String) = VpnStateHolder.removeExcludedRoute(route)

    private var token: String? = null
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /** Explanation of the most recent disconnect. */
    val disconnectReason: StateFlow<String> = _disconnectReason

    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())
    val availableServers: StateFlow<List<ServerWithPing>> = _availableServers

    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)
    val selectedServer: StateFlow<ServerInfo?> = _selectedServer

    private val _vpnTrigger = MutableStateFlow("")
    val vpnTrigger: StateFlow<String> = _vpnTrigger

    val fullChainLatency: StateFlow<Long> = _fullChainLatency

    val testLogs: StateFlow<List<String>> = _testLogs

    val isTestingConnection: StateFlow<Boolean> = _isTestingConnection

    // Speed test state
    val isSpeedTesting: StateFlow<Boolean> = _isSpeedTesting
    val speedTestPhase: StateFlow<SpeedTestPhase> = _speedTestPhase
    /** Live speed in Mbps while the speed test runs. */
    val liveSpeedMbps: StateFlow<Double> = _liveSpeedMbps
    /** Final speed test result. */
    val speedTestResult: StateFlow<SpeedTestResult?> = _speedTestResult

    /** Description of the circumvention method in use, if any. */
    val circumventionInfo: String? = null

    private val pingCache = ServerPingCache()
    /**
     * Per view model instance; logout empties it so validation results never outlive a session.
     */
    private val tokenCheck = TokenCheckCache()

    /** Whether the Always-on help dialog should be open. */
    private val _showAlwaysOnHelp = MutableStateFlow(isAndroidPlatform())

    fun loginWithToken(inputToken: String) {
        viewModelScope.launch {
            _errorMessage.value = null
            // Fresh token entry — reset the working control-plane URL so it is probed again.
            ControlPlaneClient.resetWorkingUrl()
            // Remember the previous session's token so it can be restored if the new one fails.
            val previousSavedToken = VpnStateHolder.savedToken.value
            // Fast path: enter from the cached session when the cache allows skipping the login
            // screen for this token; the live check below still runs.
            if (TokenCheckCache.shouldSkipLoginScreen(inputToken, tokenCheck.get(inputToken))) {
                restoreSessionFromCache(inputToken)
            }
            try {
                // The new token is saved before the catalog call, so every exit through the catch
                // must decide whether to put `previousSavedToken` back.
                VpnStateHolder.setToken(inputToken)
                val catalog = callControlPlane { it.fetchServerCatalog(inputToken) }
                // Guest tokens may not log in.
                if (catalog.guest) {
                    // Thrown into the catch below, where `isHardAuthFailure` sees it as a guest
                    // rejection and takes the hard-failure branch.
                    throw GuestTokenException()
                }
                token = inputToken
                tokenCheck.put(inputToken, true)
                _isLoggedIn.value = true
                startInboxPolling()
                // Runs as its own child so ping measurement does not delay the auto-connect below.
                launch { refreshPings(force = false) }
                // Mirror the autologin path and auto-connect once the catalog fetch succeeded.
                maybeAutoConnectOnLaunch()
                return@launch
            } catch (e: Exception) {
                val hardAuthFailure = isHardAuthFailure(e)
                if (hardAuthFailure) {
                    // The new token is definitively bad. Restore the previous session if there
                    // is one, then surface the error.
                    if (previousSavedToken != inputToken && previousSavedToken.isNotEmpty()) {
                        VpnStateHolder.setToken(previousSavedToken)
                    } else {
                        // No prior session to restore — mark this token invalid and reject it.
                        tokenCheck.put(inputToken, false)
                        rejectInvalidToken()
                    }
                    _errorMessage.value = formatAuthError(e)
                } else {
                    // Transient failure: restore the saved token, but do not cache the token as
                    // invalid.
                    if (previousSavedToken != inputToken) {
                        // May restore an empty token when there was no earlier session, which
                        // returns the saved state to logged out.
                        VpnStateHolder.setToken(previousSavedToken)
                    }
                    // True here either from the fast path at restoreSessionFromCache or from a
                    // session that was already open.
                    if (_isLoggedIn.value) {
                        // Already in a session — stay in and retry in the background.
                        ConnectionLog.w("Token recheck failed (network): ${e.message}")
                        launch { refreshPings(force = false) }
                        maybeAutoConnectOnLaunch()
                    } else {
                        _errorMessage.value = formatAuthError(e)
                    }
                }
            }
        }
    }

    private fun formatAuthError(e: Exception): String {
        // Typed checks win over message text. Only 401 and 403 map to "Invalid token"; other HTTP
        // statuses fall through to matching on the message.
        when {
            e is GuestTokenException -> {
                return e.message ?: "Guest tokens cannot authenticate"
            }
            e is io.ktor.client.plugins.ResponseException -> {
                val status = e.response.status
                if (status == io.ktor.http.HttpStatusCode.Unauthorized ||
                    status == io.ktor.http.HttpStatusCode.Forbidden
                ) {
                    return "Invalid token"
                }
            }
        }
        val raw = e.message.orEmpty()
        return when {
            raw.contains("Guest tokens cannot authenticate", ignoreCase = true) ->
                "Guest tokens cannot authenticate"
            raw.contains("Invalid token", ignoreCase = true) ->
                "Invalid token"
            isNetworkError(raw) ->
                "Cannot reach control plane. Check your network connection."
            else -> "Authentication failed: $raw"
        }
    }

    /** Whether the message looks like a connectivity failure (connect, DNS, timeout). */
    private fun isNetworkError(message: String): Boolean {
        // Case-insensitive substring match, so any message containing "connect" counts, e.g.
        // "Connection reset".
        return message.contains("connect", ignoreCase = true)
            || message.contains("timeout", ignoreCase = true)
            || message.contains("network", ignoreCase = true)
            || message.contains("Failed to connect", ignoreCase = true)
            || message.contains("Unable to resolve", ignoreCase = true)
            || message.contains("EHOSTUNREACH", ignoreCase = true)
            || message.contains("ECONNREFUSED", ignoreCase = true)
    }

    /**
     * Unlike rejectInvalidToken, this also empties the validation cache and the saved token.
     */
    fun logout() {
        token = null
        // Forget every token's validation so a re-added token — including the same one —
        // re-checks against the control plane instead of resolving from a stale entry.
        tokenCheck.clear()
        VpnStateHolder.setToken("")
        _isLoggedIn.value = false
        // Stop inbox polling and drop the unread buffer.
        stopInboxPolling()
        AppInbox.clear()
        _availableServers.value = emptyList()
        _selectedServer.value = null
        val currentStatus = VpnStateHolder.status.value
        // The trigger is cleared only while a tunnel is up or coming up; other states leave it
        // untouched.
        if (currentStatus == VpnStatus.CONNECTED ||
            currentStatus == VpnStatus.CONNECTING
        ) {
            _vpnTrigger.value = ""
        }
    }

    /** Clear an invalid token and return to the login screen. */
    private fun rejectInvalidToken() {
        token = null
        _isLoggedIn.value = false
        stopInboxPolling()
        AppInbox.clear()
        _availableServers.value = emptyList()
        _selectedServer.value = null
        val currentStatus = VpnStateHolder.status.value
        if (currentStatus == VpnStatus.CONNECTED ||
            currentStatus == VpnStatus.CONNECTING
        ) {
            _vpnTrigger.value = ""
        }
    }

    /**
     * Enter the app from cached login state: mark the session logged in, seed the server list
     * from the cached catalog and start inbox polling.
     */
    private fun restoreSessionFromCache(sessionToken: String) {
        token = sessionToken
        _isLoggedIn.value = true
        applyCachedCatalog()
        startInboxPolling()
    }

    /**
     * Seed [_availableServers] from the cached catalog (or the embedded server list), with
     * cached pings. No-op when servers are already loaded.
     */
    private fun applyCachedCatalog() {
        // Never overwrites a list that is already loaded, so cached data cannot replace a fresher
        // catalog.
        if (_availableServers.value.isNotEmpty()) return
        val relayOn = VpnStateHolder.relayEnabled.value
        val cached = EndpointDirectory.shared.cachedCatalog()
        val servers = cached.ifEmpty {
            // Fall back to the embedded server list.
            ServerCatalog.mergeWithEmbedded(emptyList())
        }
        // With neither cached nor embedded servers, both the list and the selection stay as they
        // were.
        if (servers.isEmpty()) return
        _availableServers.value = servers.map { server ->
            hydrateServerPing(server, null, pingCache.get(server, relayOn))
        }
        if (_selectedServer.value == null) {
            val lastAddress = VpnStateHolder.lastServerAddress.value
            // Not null in practice: the list is non-empty past the earlier return, so a missing
            // last address falls back to the first server.
            _selectedServer.value = servers.find { it.address == lastAddress } ?: servers.firstOrNull()
        }
    }

    /**
     * Whether the failure is a hard rejection of the token itself rather than a network
     * problem; see [TokenCheckCache.isHardAuthFailure].
     */
    private fun isHardAuthFailure(e: Exception): Boolean {
        // The status is null for non-HTTP failures such as DNS errors or timeouts; the decision
        // then rests on the guest flag and the message.
        val status = (e as? io.ktor.client.plugins.ResponseException)?.response?.status?.value
        return TokenCheckCache.isHardAuthFailure(e is GuestTokenException, status, e.message)
    }

}
