package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import world.invibe.ximera.InstalledApp
import world.invibe.ximera.isWindowsBackgroundServiceInstalled
import world.invibe.ximera.shared.XimeraClient
import world.invibe.ximera.shared.net.BootstrapChannels
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.GuestTokenException
import world.invibe.ximera.shared.net.ServerPingCache
import world.invibe.ximera.shared.net.TokenCheckCache
import world.invibe.ximera.shared.protocol.ServerInfo

/**
 * Most state here is read from shared holders (VpnStateHolder, AppInbox, ConnectionLog,
 * SpeedTelemetry), so every instance sees the same values. Only the private MutableStateFlows
 * below belong to this instance. Each one is exposed read-only through asStateFlow().
 */
class VpnViewModel : ViewModel() {
    /**
     * Both stay null until a login sets them.
     */
    private var client: XimeraClient? = null

    private var token: String? = null

    private var inboxJob: Job? = null

    // Use VpnStateHolder as single source of truth for shared state
    private val status = VpnStateHolder.status

    // Settings
    private val relayEnabled = VpnStateHolder.relayEnabled

    private val sniEnabled = VpnStateHolder.sniEnabled

    private val sniDomains = VpnStateHolder.sniDomains

    private val whitelistRoutingEnabled = VpnStateHolder.whitelistRoutingEnabled

    private val splitTunnelingEnabled = VpnStateHolder.splitTunnelingEnabled

    private val useFragmentation = VpnStateHolder.useFragmentation

    private val preferredIpType = VpnStateHolder.preferredIpType

    private val killSwitchEnabled = VpnStateHolder.killSwitchEnabled

    private val isKillSwitchActive = VpnStateHolder.isKillSwitchActive

    private val autoConnect = VpnStateHolder.autoConnect

    private val autoConnectOnBoot = VpnStateHolder.autoConnectOnBoot

    private val autoSendCrashReports = VpnStateHolder.autoSendCrashReports

    private val qsTileEnabled = VpnStateHolder.qsTileEnabled

    /**
     * Read once when the view model is built. Later changes appear only through writes to this
     * flow.
     */
    internal val _windowsBackgroundService = MutableStateFlow(isWindowsBackgroundServiceInstalled())

    val windowsBackgroundService = _windowsBackgroundService.asStateFlow()

    internal val _windowsBackgroundServiceBusy = MutableStateFlow(false)

    val windowsBackgroundServiceBusy = _windowsBackgroundServiceBusy.asStateFlow()

    private val customDns = VpnStateHolder.customDns

    private val excludedApps = VpnStateHolder.excludedApps

    private val vpnAwareApps = VpnStateHolder.vpnAwareApps

    private val excludedRoutes = VpnStateHolder.excludedRoutes

    private val savedToken = VpnStateHolder.savedToken

    private val language = VpnStateHolder.language

    private val theme = VpnStateHolder.theme

    // Inbox notifications
    private val inboxItems = AppInbox.items

    private val inboxUnread = AppInbox.unreadCount

    private val inboxBanner = AppInbox.banner

    // Use ConnectionLog as single source of truth
    private val connectionLogs = ConnectionLog.entries

    private val savedSessions = ConnectionLog.savedSessions

    /**
     * The chosen saved session and its log lines. Null and an empty list mean no session is
     * selected.
     */
    private val _selectedSessionFileName = MutableStateFlow<String?>(null)

    val selectedSessionFileName = _selectedSessionFileName.asStateFlow()

    private val _selectedSessionLogs = MutableStateFlow<List<String>>(emptyList())

    val selectedSessionLogs = _selectedSessionLogs.asStateFlow()

    private val _bugReportState = MutableStateFlow<BugReportState>(BugReportState.Idle)

    val bugReportState = _bugReportState.asStateFlow()

    // Installed apps
    private val _installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())

    val installedApps = _installedApps.asStateFlow()

    // Package name -> app label
    private val _appLabels = MutableStateFlow<Map<String, String>>(emptyMap())

    val appLabels = _appLabels.asStateFlow()

    // True while a scan for VPN-aware apps is running
    private val _vpnAwareScanning = MutableStateFlow(false)

    val vpnAwareScanning = _vpnAwareScanning.asStateFlow()

    /**
     * Keeps VPN-aware app scans from overlapping. _vpnAwareScanning reports whether one is
     * running.
     */
    private val vpnAwareScanMutex = Mutex()

    // Stats (from VpnStateHolder)
    val usedBytes = VpnStateHolder.usedBytes

    val trafficLimit = VpnStateHolder.trafficLimit

    val sessionBytesUp = VpnStateHolder.sessionBytesUp

    val sessionBytesDown = VpnStateHolder.sessionBytesDown

    val trafficHistory = VpnStateHolder.trafficHistory

    // Speed telemetry
    val speedDownBps = SpeedTelemetry.speedDownBps

    val speedUpBps = SpeedTelemetry.speedUpBps

    val speedHistory = SpeedTelemetry.speedHistory

    val connectionDurationSec = SpeedTelemetry.connectionDurationSec

    // Diagnostics
    private val _isDiagnosing = MutableStateFlow(false)

    val isDiagnosing = _isDiagnosing.asStateFlow()

    private val _diagnosticResults = MutableStateFlow<List<DiagnosticStep>>(emptyList())

    val diagnosticResults = _diagnosticResults.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(false)

    val isLoggedIn = _isLoggedIn.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)

    val errorMessage = _errorMessage.asStateFlow()

    val disconnectReason = VpnStateHolder.disconnectReason

    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())

    val availableServers = _availableServers.asStateFlow()

    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)

    val selectedServer = _selectedServer.asStateFlow()

    /**
     * What started the current VPN session, if known.
     */
    private val _vpnTrigger = MutableStateFlow<String?>(null)

    val vpnTrigger = _vpnTrigger.asStateFlow()

    /**
     * Latency measured over the fully established VPN path. Null while not measured.
     */
    internal val _fullChainLatency = MutableStateFlow<Long?>(null)

    val fullChainLatency = _fullChainLatency.asStateFlow()

    // Internal: the in-flight full-chain latency measurement.
    internal var fullChainLatencyJob: Job? = null

    // Test connection
    private val _testLogs = MutableStateFlow<List<String>>(emptyList())

    val testLogs = _testLogs.asStateFlow()

    private val _isTestingConnection = MutableStateFlow(false)

    val isTestingConnection = _isTestingConnection.asStateFlow()

    // Speed test
    private val _isSpeedTesting = MutableStateFlow(false)

    val isSpeedTesting = _isSpeedTesting.asStateFlow()

    enum class SpeedTestPhase { IDLE, PING, DOWNLOAD, UPLOAD, DONE }

    private val _speedTestPhase = MutableStateFlow(SpeedTestPhase.IDLE)

    val speedTestPhase = _speedTestPhase.asStateFlow()

    // Live speed while a speed test runs.
    internal val _liveSpeedMbps = MutableStateFlow(0.0)

    val liveSpeedMbps = _liveSpeedMbps.asStateFlow()

    private val _speedTestResult = MutableStateFlow<SpeedTestResult?>(null)

    val speedTestResult = _speedTestResult.asStateFlow()

    // Info
    private val circumventionInfo =
        "Ximera uses dynamic padding to randomize packet lengths, preventing size-based traffic analysis. " +
            "\nIt splits the first SOCKS5 payload chunk with a randomized jitter delay to bypass deep packet inspection (DPI) " +
            "\nand employs zero-signature ChaCha20-Poly1305 encryption to mimic random noise."

    // Server ping cache
    internal val pingCache = ServerPingCache.shared

    // Token validation cache
    private val tokenCheck = TokenCheckCache.shared

    private val _showBatteryPrompt = MutableStateFlow(false)

    val showBatteryPrompt = _showBatteryPrompt.asStateFlow()

    private val _showKillSwitchHelp = MutableStateFlow(false)

    val showKillSwitchHelp = _showKillSwitchHelp.asStateFlow()

    private val _showAlwaysOnHelp = MutableStateFlow(false)

    val showAlwaysOnHelp = _showAlwaysOnHelp.asStateFlow()

    private val _alwaysOnSettingsBusy = MutableStateFlow(false)

    val alwaysOnSettingsBusy = _alwaysOnSettingsBusy.asStateFlow()

    // Whether auto-connect was already attempted.
    private var autoConnectAttempted = false

    /**
     * Holds a request to open the system VPN settings that has not been carried out yet, together
     * with the job that carries it out.
     */
    private var pendingOpenSystemVpnSettings = false
    private var openSystemVpnSettingsJob: Job? = null

    /**
     * The current server ping loop. Its cycles are serialized by pingMutex.
     */
    private var pingJob: Job? = null

    // Serializes server ping cycles.
    private val pingMutex = Mutex()

    init {
        // The pinned working URL is cleared before startup, so the first control-plane call starts
        // from the current URL list.
        ControlPlaneClient.resetWorkingUrl()
        ConnectionFailureReporter.start()
        refreshInstalledApps()
        scanVpnAwareApps()

        viewModelScope.launch {
            runStartup()
        }

        // Restore a saved session from cache, or drop a token that can no longer be trusted.
        val saved = VpnStateHolder.savedToken.value
        // An empty saved token means there is no session to restore, and the token cache is not
        // consulted.
        if (saved.isNotEmpty()) {
            val cached = tokenCheck.get(saved)
            // The cached check result decides between restoring the session and logging in again,
            // or rejecting the saved token. Both branches run synchronously during construction.
            if (TokenCheckCache.shouldRestoreSession(saved, cached)) {
                restoreSessionFromCache(saved)
                loginWithToken(saved)
            } else {
                rejectInvalidToken()
            }
        }

        // React to VPN status changes, including ones made outside the app.
        viewModelScope.launch {
            // This collector lives as long as viewModelScope. It also sees status changes made
            // outside this view model, because status is the shared VpnStateHolder flow.
            status.collect { newStatus ->
                if (newStatus != VpnStatus.CONNECTED) {
                    // Any status other than CONNECTED ends the measurement and clears its value. A
                    // latency from a previous session then never shows during or after a
                    // reconnect.
                    fullChainLatencyJob?.cancel()
                    fullChainLatencyJob = null
                    _fullChainLatency.value = null
                }
            }
        }
    }

    /**
     * Current control-plane URLs, read anew on every call.
     */
    internal fun controlPlaneUrls(): List<String> = world.invibe.ximera.controlPlaneUrls

    /**
     * Control-plane call that tolerates a transient outage and stale bootstrap data. If the
     * call fails for a reason other than an HTTP reply or an expired guest token, forces a
     * fresh bootstrap fetch and retries once on the new endpoints.
     */
    private suspend fun <T> callControlPlane(block: suspend (ControlPlaneClient) -> T): T {
        return try {
            // The URL list is read again for each attempt, so a refresh between attempts takes
            // effect.
            block(ControlPlaneClient(controlPlaneUrls()))
        } catch (e: GuestTokenException) {
            // Expired/invalid saved token — not a routing failure.
            throw e
        } catch (e: ResponseException) {
            // The control plane answered with an HTTP error; only transport/routing failures
            // fall through to a bootstrap refresh.
            throw e
        } catch (e: Exception) {
            // Order matters: refresh the bootstrap data, then drop the pinned URL, then reread
            // controlPlaneUrls(). Reading the list before the refresh would retry against the
            // stale endpoints.
            ConnectionLog.w("CP failed, refreshing bootstrap: ${e.message}")
            BootstrapChannels.refresh()
            // Drop the pinned working URL so the retry uses the freshly fetched endpoints.
            ControlPlaneClient.resetWorkingUrl()
            block(ControlPlaneClient(controlPlaneUrls()))
        }
    }

    /**
     * These getters return the shared VpnStateHolder flows themselves, not copies of their values.
     */
    fun getStatus() = status

    fun getRelayEnabled() = relayEnabled

    fun getSniEnabled() = sniEnabled

    fun getSniDomains() = sniDomains

    fun getWhitelistRoutingEnabled() = whitelistRoutingEnabled
}
