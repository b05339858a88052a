/*
 * Holds the state behind the VPN screens: login, the server list with ping results, inbox polling,
 * diagnostics, a connection test and a speed test. Settings and traffic figures pass through from
 * shared holders, while login, servers, selection and test results belong to the instance. A
 * connect or disconnect is requested by writing _vpnTrigger: requestConnect writes the token and
 * the chosen server, an empty string asks for a disconnect, and vpnTriggered clears a value once
 * it is handled. Control-plane calls retry once after a transport failure, following a bootstrap
 * refresh.
 */
package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.network.selector.SelectorManager
import java.util.UUID
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import world.invibe.ximera.DesktopLaunchFlags
import world.invibe.ximera.InstalledApp
import world.invibe.ximera.appVersionLabel
import world.invibe.ximera.controlPlaneUrls
import world.invibe.ximera.isAndroidPlatform
import world.invibe.ximera.isIgnoringBatteryOptimizations
import world.invibe.ximera.isWindowsBackgroundServiceInstalled
import world.invibe.ximera.setWindowsBackgroundServiceEnabled
import world.invibe.ximera.openVpnSystemSettings
import world.invibe.ximera.platform
import world.invibe.ximera.requestIgnoreBatteryOptimizations
import world.invibe.ximera.setKillSwitchBlocking
import world.invibe.ximera.setSystemProxy
import world.invibe.ximera.shared.Config
import world.invibe.ximera.shared.ServerCatalog
import world.invibe.ximera.shared.XimeraClient
import world.invibe.ximera.shared.inbox.AppForeground
import world.invibe.ximera.shared.net.BootstrapChannels
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.EndpointDirectory
import world.invibe.ximera.shared.net.GuestTokenException
import world.invibe.ximera.shared.net.PingCacheEntry
import world.invibe.ximera.shared.net.ServerPingCache
import world.invibe.ximera.shared.net.TokenCheckCache
import world.invibe.ximera.shared.protocol.InboxNotification
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.util.SessionLogInfo
import world.invibe.ximera.shared.vpn.AndroidAlwaysOnSettingsPolicy

/**
 * Builds one list entry by merging what the list already knew with the ping cache. A ping held by
 * the previous entry wins over the cached one. The status is ONLINE when there is a ping, OFFLINE
 * when a probe finished without one, and PINGING otherwise. Example: with no previous entry and a
 * cache entry whose pingMs is null, the result has ping null, hasPingResult true and status
 * OFFLINE.
 */
fun hydrateServerPing(
    info: ServerInfo,
    previous: ServerWithPing?,
    cached: PingCacheEntry?,
): ServerWithPing {
    val ping = previous?.ping ?: cached?.pingMs
    val hasPing = previous?.hasPingResult == true || cached != null
    val status = when {
        ping != null -> ServerReachabilityStatus.ONLINE
        hasPing -> ServerReachabilityStatus.OFFLINE
        else -> ServerReachabilityStatus.PINGING
    }
    return ServerWithPing(
        info = info,
        ping = ping,
        status = status,
        hasPingResult = hasPing,
    )
}

/**
 * True when any one of the flags is set. For example, a pending elevated connect alone is enough
 * even with auto-connect off. maybeAutoConnectOnLaunch passes the consumed elevation flag, the
 * auto-connect setting and DesktopLaunchFlags.backgroundService.
 */
fun shouldAttemptAutoConnect(
    pendingElevation: Boolean,
    autoConnect: Boolean,
    backgroundService: Boolean,
): Boolean = pendingElevation || autoConnect || backgroundService

/**
 * Main ViewModel for VPN client operations.
 * Runs the VPN client and exposes state via StateFlow.
 *
 * Most state here is read from shared holders (VpnStateHolder, AppInbox, ConnectionLog,
 * SpeedTelemetry), so every instance sees the same values. Only the private MutableStateFlows
 * below belong to this instance. Each one is exposed read-only through asStateFlow().
 */
class VpnViewModel : ViewModel() {
    /**
     * The client stays null until a connect sets it, the token until a login does.
     */
    private var client: XimeraClient? = null

    /**
     * Set by loginWithToken, login and restoreSessionFromCache. While it is null, requestConnect
     * and fetchServers return at once, auto-connect is skipped and the diagnostics token step
     * reports an error.
     */
    private var token: String? = null

    /**
     * Loop started by startInboxPolling. Every restart cancels the old job before assigning a new
     * one, so one instance runs a single poll loop.
     */
    private var inboxJob: Job? = null

    // Use VpnStateHolder as single source of truth for shared state
    private val status = VpnStateHolder.status

    // Settings
    private val relayEnabled = VpnStateHolder.relayEnabled

    private val sniEnabled = VpnStateHolder.sniEnabled

    private val sniDomains = VpnStateHolder.sniDomains

    private val whitelistRoutingEnabled = VpnStateHolder.whitelistRoutingEnabled

    /**
     * Seeded from the install check at construction. After a change it is read back from the
     * system instead of being set to the requested value. It is internal so
     * windowsBackgroundServiceUpdate can write it too.
     */
    internal val _windowsBackgroundService = MutableStateFlow(isWindowsBackgroundServiceInstalled())

    val windowsBackgroundService = _windowsBackgroundService.asStateFlow()

    /**
     * Guards against overlapping service changes. Both setWindowsBackgroundService and
     * windowsBackgroundServiceUpdate clear it in a finally block.
     */
    internal val _windowsBackgroundServiceBusy = MutableStateFlow(false)

    val windowsBackgroundServiceBusy = _windowsBackgroundServiceBusy.asStateFlow()

    // Inbox notifications
    private val inboxItems = AppInbox.items

    private val inboxUnread = AppInbox.unreadCount

    private val inboxBanner = AppInbox.banner

    /**
     * Name of the saved session log being viewed. selectSession keeps _selectedSessionLogs in step
     * with it, and deleteSession clears both when the shown file is removed.
     */
    private val _selectedSessionFileName = MutableStateFlow<String?>(null)

    val selectedSessionFileName = _selectedSessionFileName.asStateFlow()

    private val _selectedSessionLogs = MutableStateFlow<List<String>>(emptyList())

    val selectedSessionLogs = _selectedSessionLogs.asStateFlow()

    /**
     * Moves Idle → Sending → Success or Error inside sendBugReport. resetBugReportState puts it
     * back to Idle.
     */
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
     * Queues scans: a call made while one is running waits for the lock and then scans again
     * instead of being dropped. This can happen because init and each return to the foreground
     * both start a scan.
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

    /**
     * Always holds three steps in a fixed order: control plane, token, server TCP. runDiagnostics
     * addresses them by index 0 to 2 and publishes a fresh copy after every change.
     */
    private val _diagnosticResults = MutableStateFlow<List<DiagnosticStep>>(emptyList())

    val diagnosticResults = _diagnosticResults.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(false)

    val isLoggedIn = _isLoggedIn.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)

    val errorMessage = _errorMessage.asStateFlow()

    val disconnectReason = VpnStateHolder.disconnectReason

    /**
     * The server list with ping state. It is written by applyCachedCatalog, fetchServers,
     * refreshPings and applyPingToAddresses, and each write assigns a whole new list.
     */
    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())

    val availableServers = _availableServers.asStateFlow()

    /**
     * When unset, it is filled from VpnStateHolder.lastServerAddress. fetchServers and
     * selectServer write the choice back through setLastServer.
     */
    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)

    val selectedServer = _selectedServer.asStateFlow()

    /**
     * What started the current VPN session, if known.
     */
    private val _vpnTrigger = MutableStateFlow<String?>(null)

    /**
     * Values seen here are null, "" (written by toggleConnection, logout and rejectInvalidToken to
     * disconnect), a bare token, or "token|address:port:tcpPort" from requestConnect. vpnTriggered
     * clears it only if it still holds the value that was processed.
     */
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

    /**
     * A full run walks IDLE → PING → DOWNLOAD → UPLOAD → DONE. A failure drops back to IDLE, and
     * so does clearSpeedTestResult.
     */
    enum class SpeedTestPhase { IDLE, PING, DOWNLOAD, UPLOAD, DONE }

    private val _speedTestPhase = MutableStateFlow(SpeedTestPhase.IDLE)

    val speedTestPhase = _speedTestPhase.asStateFlow()

    // Live speed while a speed test runs.
    internal val _liveSpeedMbps = MutableStateFlow(0.0)

    /**
     * The backing flow is written by the inline progress callbacks in runSpeedTest and by
     * DownloadProgressListener and UploadProgressListener. That is why it is internal rather than
     * private.
     */
    val liveSpeedMbps = _liveSpeedMbps.asStateFlow()

    /**
     * Filled in stages: latency after the ping phase, then download and upload through copy. A
     * failed run replaces it with a result that carries only the error text.
     */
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

    /**
     * Raised by maybePromptBatteryOptimization. Both the accept and the dismiss path store
     * batteryPromptShown, so the prompt is not raised again.
     */
    private val _showBatteryPrompt = MutableStateFlow(false)

    val showBatteryPrompt = _showBatteryPrompt.asStateFlow()

    /**
     * Raised on Android when the kill switch is turned on. It is cleared on dismiss, or just
     * before the system VPN settings open.
     */
    private val _showKillSwitchHelp = MutableStateFlow(false)

    val showKillSwitchHelp = _showKillSwitchHelp.asStateFlow()

    /**
     * Raised on Android when boot auto-connect is enabled, or while openAlwaysOnVpnSettings waits
     * for a tunnel. It is cleared on dismiss or when the settings open.
     */
    private val _showAlwaysOnHelp = MutableStateFlow(false)

    val showAlwaysOnHelp = _showAlwaysOnHelp.asStateFlow()

    /**
     * True while openSystemVpnSettingsAfterTunnel runs. Another request made in that time is
     * ignored.
     */
    private val _alwaysOnSettingsBusy = MutableStateFlow(false)

    val alwaysOnSettingsBusy = _alwaysOnSettingsBusy.asStateFlow()

    // Whether auto-connect was already attempted.
    private var autoConnectAttempted = false

    /**
     * Cancellation flag for a delayed settings open. Dismissing a help dialog sets it false, and
     * the waiting job checks it just before opening, so a dismissal during the wait stops the
     * open.
     */
    private var pendingOpenSystemVpnSettings = false
    /**
     * The waiting job. cancelPendingSystemVpnSettingsOpen cancels it and sets it to null.
     */
    private var openSystemVpnSettingsJob: Job? = null

    /**
     * Periodic ping loop. onAppForegroundStateChanged starts it in the foreground and cancels it
     * in the background.
     */
    private var pingJob: Job? = null

    // Serializes server ping cycles.
    private val pingMutex = Mutex()

    /**
     * Order of work: the pinned control-plane URL is dropped so the first call probes again. Then
     * the failure reporter, the app list, the VPN-aware scan and the bootstrap refresh are
     * started. Next the saved token is restored or rejected, and the status collector is launched
     * last.
     */
    init {
        ControlPlaneClient.resetWorkingUrl()
        ConnectionFailureReporter.start()
        refreshInstalledApps()
        scanVpnAwareApps()

        viewModelScope.launch {
            runStartup()
        }

        // Restore a saved session from cache, or drop a token that can no longer be trusted.
        val saved = VpnStateHolder.savedToken.value
        // An empty saved token means there is no session, so nothing is restored or rejected.
        if (saved.isNotEmpty()) {
            val cached = tokenCheck.get(saved)
            // restoreSessionFromCache enters the app from cached data right away. loginWithToken
            // then checks the token against the control plane and may still reject it.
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
            // Any status other than CONNECTED ends the measurement and clears its value. A
            // latency from a previous session then never shows during or after a reconnect.
            status.collect(VpnStatusCollector(this@VpnViewModel))
        }
    }

    /**
     * Start-up work off the main path: refreshes the signed endpoint manifest from the known
     * control planes, so later calls use fresh URLs. A failure only leaves the seeds in use.
     */
    private suspend fun runStartup() {
        // An exception from the refresh is only logged, so start-up goes on with whatever
        // endpoints are already known.
        try {
            withContext(Dispatchers.IO) { refreshBootstrapChannels() }
        } catch (e: Exception) {
            ConnectionLog.w("Bootstrap refresh failed: ${e.message}")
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
        // A new ControlPlaneClient is built for each attempt, so the retry uses the URLs fetched
        // by BootstrapChannels.refresh. After a transport failure the block runs a second time, so
        // a request it sends may reach the server twice.
        return try {
            block(ControlPlaneClient(controlPlaneUrls()))
        } catch (e: GuestTokenException) {
            // Expired/invalid saved token — not a routing failure.
            throw e
        } catch (e: ResponseException) {
            // The control plane answered with an HTTP error; only transport/routing failures
            // fall through to a bootstrap refresh.
            throw e
        } catch (e: Exception) {
            ConnectionLog.w("CP failed, refreshing bootstrap: ${e.message}")
            BootstrapChannels.refresh()
            // Drop the pinned working URL so the retry uses the freshly fetched endpoints.
            ControlPlaneClient.resetWorkingUrl()
            // A failure of the retry is not caught again and goes to the caller.
            block(ControlPlaneClient(controlPlaneUrls()))
        }
    }

    fun getStatus() = status

    fun getRelayEnabled() = relayEnabled

    fun getSniEnabled() = sniEnabled

    fun getSniDomains() = sniDomains

    fun getWhitelistRoutingEnabled() = whitelistRoutingEnabled

    val preferredIpType: StateFlow<String> = VpnStateHolder.preferredIpType

    // --- Settings from VpnStateHolder ---
    val splitTunnelingEnabled: StateFlow<Boolean> = VpnStateHolder.splitTunnelingEnabled
    val useFragmentation: StateFlow<Boolean> = VpnStateHolder.useFragmentation
    val killSwitchEnabled: StateFlow<Boolean> = VpnStateHolder.killSwitchEnabled
    val isKillSwitchActive: StateFlow<Boolean> = VpnStateHolder.isKillSwitchActive
    val autoConnect: StateFlow<Boolean> = VpnStateHolder.autoConnect
    val autoConnectOnBoot: StateFlow<Boolean> = VpnStateHolder.autoConnectOnBoot
    val autoSendCrashReports: StateFlow<Boolean> = VpnStateHolder.autoSendCrashReports
    val qsTileEnabled: StateFlow<Boolean> = VpnStateHolder.qsTileEnabled
    val customDns: StateFlow<String> = VpnStateHolder.customDns
    val excludedApps: StateFlow<List<String>> = VpnStateHolder.excludedApps
    val vpnAwareApps: StateFlow<Set<String>> = VpnStateHolder.vpnAwareApps
    val excludedRoutes: StateFlow<List<String>> = VpnStateHolder.excludedRoutes
    val savedToken: StateFlow<String> = VpnStateHolder.savedToken
    val language: StateFlow<String> = VpnStateHolder.language
    val theme: StateFlow<String> = VpnStateHolder.theme

    // --- Connection Log ---
    val connectionLogs: StateFlow<List<String>> = ConnectionLog.entries
    
    // --- Saved Session Logs ---
    val savedSessions: StateFlow<List<SessionLogInfo>> = ConnectionLog.savedSessions
    
    /**
     * Reads the whole log file on the caller's thread, splits it into lines and drops blank ones.
     * Passing null clears both the selection and the shown lines.
     */
    fun selectSession(fileName: String?) {
        _selectedSessionFileName.value = fileName
        if (fileName != null) {
            val content = ConnectionLog.readSessionLog(fileName)
            _selectedSessionLogs.value = content.lines().filter { it.isNotBlank() }
        } else {
            _selectedSessionLogs.value = emptyList()
        }
    }
    
    fun refreshSavedSessions() {
        ConnectionLog.refreshSavedSessions()
    }
    
    fun openLogsFolder(): Boolean {
        return ConnectionLog.openLogsFolder()
    }
    
    fun getLogsDirectory(): String? {
        return ConnectionLog.getLogsDirectory()
    }
    
    /**
     * Clears the selection when the deleted file was the one shown, so the viewer is not left with
     * lines from a removed file.
     */
    fun deleteSession(fileName: String) {
        ConnectionLog.deleteSessionLog(fileName)
        if (_selectedSessionFileName.value == fileName) {
            selectSession(null)
        }
    }

    // --- Bug Report ---
    fun resetBugReportState() {
        _bugReportState.value = BugReportState.Idle
    }

    /**
     * Attaches either the chosen saved session log or, with no session chosen, the in-memory
     * connection log joined by newlines. The contact is trimmed and dropped when empty, and the
     * token is sent only when it is non-blank. Any exception becomes an Error state with its
     * message. A reply without reportId still counts as success and shows "ok".
     */
    fun sendBugReport(description: String, contact: String?, sessionFileName: String?) {
        viewModelScope.launch {
            _bugReportState.value = BugReportState.Sending
            try {
                val content = if (sessionFileName != null) {
                    ConnectionLog.readSessionLog(sessionFileName)
                } else {
                    ConnectionLog.entries.value.joinToString("\n")
                }
                val api = ControlPlaneClient(controlPlaneUrls)
                val resp = api.sendFeedback(
                    world.invibe.ximera.shared.protocol.FeedbackRequest(
                        description = description.trim(),
                        contact = contact?.trim()?.takeIf { it.isNotEmpty() },
                        logs = content,
                        platform = platform.name,
                        appVersion = appVersionLabel,
                        hwid = platform.hwid,
                        token = VpnStateHolder.savedToken.value.takeIf { it.isNotBlank() },
                        sessionId = sessionFileName ?: ConnectionLog.currentSessionFileName
                    )
                )
                _bugReportState.value = BugReportState.Success(resp.reportId ?: "ok")
            } catch (e: Exception) {
                _bugReportState.value = BugReportState.Error(e.message ?: "Failed to send report")
            }
        }
    }

    fun clearConnectionLogs() {
        ConnectionLog.clear()
    }

    // --- Installed Apps ---
    fun refreshInstalledApps() {
        // Loads the apps on the IO dispatcher, then publishes the list and a map from package name
        // to label built from it. If a package name appears twice, associate keeps the later app's
        // label.
        viewModelScope.launch {
            val apps = withContext(Dispatchers.IO) { loadInstalledApps() }
            _installedApps.value = apps
            _appLabels.value = apps.associate { it.packageName to it.label }
        }
    }

    /**
     * Only Android scans; on other platforms this returns at once. The scanning flag is set inside
     * the lock, so it tracks the scan that is actually running. A failed scan leaves
     * VpnStateHolder unchanged.
     */
    fun scanVpnAwareApps() {
        if (!isAndroidPlatform()) return
        viewModelScope.launch {
            vpnAwareScanMutex.withLock {
                _vpnAwareScanning.value = true
                try {
                    val result = withContext(Dispatchers.IO) {
                        scanVpnAwareAppsResult()
                    }
                    VpnStateHolder.applyVpnAwareScan(result)
                } catch (e: Exception) {
                    // A failed scan is ignored.
                } finally {
                    _vpnAwareScanning.value = false
                }
            }
        }
    }

    fun trafficHistoryForDays(days: Int) = VpnStateHolder.trafficHistoryForDays(days)
    fun trafficHistoryTotalForDays(days: Int): Long = VpnStateHolder.trafficHistoryTotalForDays(days)
    fun setLanguage(lang: String) = VpnStateHolder.setLanguage(lang)
    fun setTheme(theme: String) = VpnStateHolder.setTheme(theme)
    fun getEffectiveLanguage() = VpnStateHolder.effectiveLanguage

    /**
     * The ping cache is looked up with the relay flag, so cached results for the old setting no
     * longer apply. After the new value is stored, pings are refreshed with the cache ignored, but
     * only when logged in and servers are listed.
     */
    fun setRelayEnabled(enabled: Boolean) {
        VpnStateHolder.setRelayEnabled(enabled)
        if (_isLoggedIn.value && _availableServers.value.isNotEmpty()) {
            viewModelScope.launch {
                refreshPings(forceRefresh = true)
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
        if (_windowsBackgroundServiceBusy.value) return
        if (_windowsBackgroundService.value == enabled) return
        _windowsBackgroundServiceBusy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                setWindowsBackgroundServiceEnabled(enabled)
                // Reads the install state back instead of assuming the requested one, so after a
                // failed change the flow still matches the system.
                _windowsBackgroundService.value = isWindowsBackgroundServiceInstalled()
            } finally {
                // The finally block clears the flag even when the call throws. Without it, every
                // later request would be ignored by the busy check.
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

    /**
     * Flow: clear the error, reset the working URL, enter from cache when allowed, then fetch the
     * catalog with the token. On success the token is cached as valid, the user is logged in,
     * inbox polling starts, pings refresh and auto-connect may run. On a hard auth failure, a
     * different previous token is put back if there is one; otherwise this token is cached as
     * invalid and the session is cleared. On a transient failure, the previous token is put back
     * and a logged-in user stays in.
     */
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
                // The new token is saved before the check so code that reads savedToken sees it.
                // Some failure paths below put the previous one back.
                VpnStateHolder.setToken(inputToken)
                val catalog = callControlPlane { it.fetchServerCatalog(inputToken) }
                // Guest tokens may not log in.
                if (catalog.guest) {
                    throw GuestTokenException()
                }
                token = inputToken
                tokenCheck.put(inputToken, true)
                _isLoggedIn.value = true
                startInboxPolling()
                // The launch runs as a child of this coroutine, so the ping refresh does not hold
                // up the auto-connect check below.
                launch { refreshPings(forceRefresh = false) }
                // Mirror the autologin path and auto-connect once the catalog fetch succeeded.
                maybeAutoConnectOnLaunch()
                return@launch
            } catch (e: Exception) {
                if (isHardAuthFailure(e)) {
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
                        VpnStateHolder.setToken(previousSavedToken)
                    }
                    // _isLoggedIn can already be true from the cache fast path or an earlier
                    // session. In that case a network failure on the recheck keeps the user in
                    // instead of showing the login error.
                    if (_isLoggedIn.value) {
                        // Already in a session — stay in and retry in the background.
                        ConnectionLog.w("Token recheck failed (network): ${e.message}")
                        launch { refreshPings(forceRefresh = false) }
                        maybeAutoConnectOnLaunch()
                    } else {
                        _errorMessage.value = formatAuthError(e)
                    }
                }
            }
        }
    }

    /**
     * Typed checks come first: a guest-token exception gives its own message, and a 401 or 403
     * reply gives "Invalid token". Other HTTP statuses fall through to matching the message text.
     * Example: a 500 reply whose message contains "timeout" gets the network hint, and one with no
     * matching words gets "Authentication failed: " plus the message.
     */
    private fun formatAuthError(e: Exception): String {
        when {
            e is GuestTokenException -> {
                return e.message ?: "Guest tokens cannot authenticate"
            }
            e is ResponseException -> {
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
        // Matches by case-insensitive substring, so a message such as "Connection reset" counts as
        // a network error because it contains "connect".
        return message.contains("connect", ignoreCase = true)
            || message.contains("timeout", ignoreCase = true)
            || message.contains("network", ignoreCase = true)
            || message.contains("Failed to connect", ignoreCase = true)
            || message.contains("Unable to resolve", ignoreCase = true)
            || message.contains("EHOSTUNREACH", ignoreCase = true)
            || message.contains("ECONNREFUSED", ignoreCase = true)
    }

    /**
     * Clears the saved token, the inbox and the server state. The tunnel is not stopped directly:
     * when connected or connecting, the trigger is set to "", the same value toggleConnection
     * writes to disconnect.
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
        if (currentStatus == VpnStatus.CONNECTED ||
            currentStatus == VpnStatus.CONNECTING
        ) {
            _vpnTrigger.value = ""
        }
    }

    /** Clear an invalid token and return to the login screen. */
    private fun rejectInvalidToken() {
        // Same teardown as logout, except that the saved token and tokenCheck are left alone.
        // loginWithToken records the invalid verdict itself before it calls this.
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
        // Changes only local state; nothing is checked against the control plane here. Callers run
        // loginWithToken next, or call this from inside loginWithToken just before its live check.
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
        if (_availableServers.value.isNotEmpty()) return
        val relayOn = VpnStateHolder.relayEnabled.value
        val cached = EndpointDirectory.shared.cachedCatalog()
        val servers = cached.ifEmpty {
            // Fall back to the embedded server list.
            ServerCatalog.mergeWithEmbedded(emptyList())
        }
        if (servers.isEmpty()) return
        _availableServers.value = servers.map { server ->
            hydrateServerPing(server, null, pingCache.get(server, relayOn))
        }
        if (_selectedServer.value == null) {
            val lastAddress = VpnStateHolder.lastServerAddress.value
            // The saved last address wins, otherwise the first server. Unlike fetchServers, server
            // load is not considered here.
            _selectedServer.value = servers.find { it.address == lastAddress } ?: servers.firstOrNull()
        }
    }

    /**
     * Whether the failure is a hard rejection of the token itself rather than a network
     * problem; see [TokenCheckCache.isHardAuthFailure].
     */
    private fun isHardAuthFailure(e: Exception): Boolean {
        // A status code is taken only from a ResponseException. Other errors pass null, so the
        // decision rests on the guest flag and the message text.
        val status = (e as? ResponseException)?.response?.status?.value
        return TokenCheckCache.isHardAuthFailure(e is GuestTokenException, status, e.message)
    }

    /**
     * In the foreground this restarts the ping loop, rescans VPN-aware apps and, when logged in,
     * fetches the servers and the inbox once. In the background only the ping loop stops; inbox
     * polling keeps running.
     */
    fun onAppForegroundStateChanged(isInForeground: Boolean) {
        AppForeground.active = isInForeground
        if (isInForeground) {
            startPeriodicPings()
            scanVpnAwareApps()
            if (_isLoggedIn.value) {
                viewModelScope.launch { fetchServers() }
                refreshInbox()
            }
        } else {
            pingJob?.cancel()
            pingJob = null
        }
    }

    /**
     * Measures the control-plane round trip every 5s while connected.
     * Sets _fullChainLatency to the elapsed time when below 3500ms, otherwise (or on failure) to null.
     */
    internal fun startFullChainLatencyMeasurement() {
        // The previous loop is cancelled first, so only one measurement runs. The loop keeps going
        // while disconnected but probes only in CONNECTED; in any other state it just waits 5 s
        // and checks again.
        fullChainLatencyJob?.cancel()
        fullChainLatencyJob = viewModelScope.launch {
            while (isActive) {
                if (status.value == VpnStatus.CONNECTED) {
                    try {
                        val client = ControlPlaneClient(controlPlaneUrls())
                        val start = TimeSource.Monotonic.markNow()
                        // The probe's return value is ignored; only the time around the call is
                        // used.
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
                delay(5_000)
            }
        }
    }

    /** Starts polling the inbox every 30s. */
    private fun startInboxPolling() {
        // Polling needs a login. The first refresh runs at once, then one every 30 s. refreshInbox
        // launches its own coroutine, so a slow request does not push back the next tick.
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
        // The token is read when the call is made. A blank token or a logged-out view model makes
        // this a no-op, and a failed request leaves the inbox as it was.
        val token = VpnStateHolder.savedToken.value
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
        // The local read mark is applied even without a token, so the UI updates while the server
        // acknowledgement is skipped. A failed acknowledgement is only logged, so the server may
        // still count the rows as unread.
        if (ids.isEmpty()) return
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
        // The banner is captured before dismissal so its id and read flag are still at hand. Only
        // an unread banner is acknowledged.
        val current = AppInbox.banner.value
        AppInbox.dismissBanner()
        if (current != null && !current.read) markInboxRead(listOf(current.id))
    }

    /** Hides the banner without acknowledging it. */
    fun hideInboxBanner() {
        AppInbox.dismissBanner()
    }

    /** Forces a fresh server list fetch. */
    fun refreshServers() {
        // forcePings makes refreshPings probe even endpoints whose cached ping is still fresh.
        if (_isLoggedIn.value) {
            viewModelScope.launch { fetchServers(forcePings = true) }
        }
    }

    /**
     * Starts periodic ping refresh every 30 seconds.
     * Runs regardless of VPN connection state, but only refreshes if servers are available.
     */
    private fun startPeriodicPings() {
        // Cancels any earlier loop, so returning to the foreground twice does not double the
        // pings. The rounds themselves are serialized by pingMutex.
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            while (isActive) {
                if (_isLoggedIn.value && _availableServers.value.isNotEmpty()) {
                    refreshPings()
                }
                delay(ServerPingCache.PERIODIC_INTERVAL_MS)  // Wait 30s before next refresh
            }
        }
    }

    /**
     * Compare-and-set: the trigger is cleared only if it still equals the processed value. A newer
     * trigger written in the meantime, such as a server switch, is kept.
     */
    fun vpnTriggered(processed: String) {
        _vpnTrigger.compareAndSet(processed, null)
    }

    fun setStatus(status: VpnStatus) {
        VpnStateHolder.updateStatus(status)
    }

    /**
     * Email and password path: whatever the control plane returns is stored as the token. An empty
     * token is saved but not cached as valid. Unlike loginWithToken, this does not start inbox
     * polling or try auto-connect.
     */
    fun login(email: String, pass: String) {
        viewModelScope.launch {
            _errorMessage.value = null
            try {
                token = callControlPlane { it.login(email, pass) }
                val t = token ?: ""
                VpnStateHolder.setToken(t)
                if (t.isNotEmpty()) tokenCheck.put(t, true)
                _isLoggedIn.value = true
                launch { fetchServers() }
            } catch (e: Exception) {
                _errorMessage.value = "Login failed: ${e.message}"
            }
        }
    }

    fun loginOAuth(provider: String) {
        loginWithToken("test-token")
    }

    /**
     * Two-phase update. First the catalog is shown at once, with locations carried over from the
     * old list. Then the servers pass through resolveServers on IO and the list is rebuilt with
     * the ping state current at that moment. Any failure in the try block falls back to the cached
     * or embedded catalog. Returns at once when no token is set.
     */
    internal suspend fun fetchServers(forcePings: Boolean = false) {
        val token = this.token ?: return
        val relayEnabled = VpnStateHolder.relayEnabled.value
        val previous = _availableServers.value.associateBy { it.info.address }
        try {
            // Unlike callControlPlane, every exception here, HTTP error replies included, leads to
            // a bootstrap refresh and one retry.
            val servers = try {
                ControlPlaneClient(controlPlaneUrls()).fetchServerCatalog(token).servers
            } catch (e: Exception) {
                // Catalog unreachable: refresh bootstrap endpoints and retry once.
                ConnectionLog.w("Catalog failed, refreshing bootstrap: ${e.message}")
                BootstrapChannels.refresh()
                ControlPlaneClient.resetWorkingUrl()
                ControlPlaneClient(controlPlaneUrls()).fetchServerCatalog(token).servers
            }
            // Keep the previously known location until the new one is filled in.
            val hydrated = servers.map { info ->
                val previousEntry = previous[info.address]
                val location = previousEntry?.info?.location
                    ?.takeUnless { it.isBlank() || it == "\u2026" }
                    ?: "\u2026"
                hydrateServerPing(info.copy(location = location), previousEntry, pingCache.get(info, relayEnabled))
            }
            _availableServers.value = hydrated
            // When nothing is selected, the order of preference is the saved last address, then
            // the least-loaded server, then the first one.
            if (_selectedServer.value == null) {
                val lastAddress = VpnStateHolder.lastServerAddress.value
                _selectedServer.value = hydrated.firstOrNull { it.info.address == lastAddress }?.info
                    ?: hydrated.minByOrNull { it.info.currentLoad }?.info
                    ?: hydrated.firstOrNull()?.info
            }

            val resolvedServers = withContext(Dispatchers.IO) {
                resolveServers(servers)
            }
            // The list is read again because it may have changed while resolveServers ran, and the
            // ping state from that newer list is carried over.
            val current = _availableServers.value.associateBy { it.info.address }
            val selectedAddress = _selectedServer.value?.address
            _availableServers.value = resolvedServers.map { info ->
                hydrateServerPing(info, current[info.address], pingCache.get(info, relayEnabled))
            }
            // Here the selection is always recomputed against the resolved list: the selected
            // address if it is still present, else the least load, else the first. The result is
            // saved as the last server.
            _selectedServer.value = resolvedServers.firstOrNull { it.address == selectedAddress }
                ?: resolvedServers.minByOrNull { it.currentLoad }
                ?: resolvedServers.firstOrNull()
            _selectedServer.value?.let {
                VpnStateHolder.setLastServer(it.address, it.port, it.resolvedTcpPort())
            }
            // refreshPings runs inline, so fetchServers returns only after the ping round, or its
            // cache check, is done.
            refreshPings(forcePings)
        } catch (e: Exception) {
            // The fallback uses the previous map from before the fetch, so ping results from the
            // old list are kept. The selection is set only if none exists.
            e.printStackTrace()
            // Fall back to the cached catalog, or the embedded one if nothing is cached.
            val cached = EndpointDirectory.shared.cachedCatalog()
            val fallback = cached.ifEmpty { ServerCatalog.mergeWithEmbedded(emptyList()) }
            if (fallback.isNotEmpty()) {
                _availableServers.value = fallback.map { info ->
                    hydrateServerPing(info, previous[info.address], pingCache.get(info, relayEnabled))
                }
                if (_selectedServer.value == null) {
                    _selectedServer.value = fallback.firstOrNull()
                }
                refreshPings(forcePings)
            }
        }
    }

    enum class DiagnosticStatus {
        PENDING,
        RUNNING,
        SUCCESS,
        ERROR
    }


    /**
     * The previous address is the current selection or, if none, the saved last address.
     * shouldReconnectOnServerChange decides from it, the new address and the status. The selection
     * is stored before requestConnect so the trigger names the new server.
     */
    fun selectServer(server: ServerInfo) {
        val previous = _selectedServer.value?.address
            ?: VpnStateHolder.lastServerAddress.value
        val shouldReconnect = shouldReconnectOnServerChange(previous, server.address, VpnStateHolder.status.value)
        _selectedServer.value = server
        VpnStateHolder.setLastServer(server.address, server.port, server.resolvedTcpPort())
        if (shouldReconnect) {
            requestConnect(reason = "Switching server to ${server.location.ifBlank { server.address }}")
        }
    }

    // ── Diagnostics ──────────────────────────────────────────────────────────

    fun runDiagnostics() {
        // Steps run in order, and each result is published as it changes. A failed control-plane
        // step does not stop the token or server checks. With no selected server, the third step
        // stays PENDING and the run ends.
        viewModelScope.launch {
            _isDiagnosing.value = true
            val steps = mutableListOf(
                DiagnosticStep("diag_cp_reachability", DiagnosticStatus.PENDING, description = "Checking connection to our central nodes."),
                DiagnosticStep("diag_auth", DiagnosticStatus.PENDING, description = "Verifying your access token."),
                DiagnosticStep("diag_dp_tcp", DiagnosticStatus.PENDING, description = "Testing connection to the selected server.")
            )
            _diagnosticResults.value = steps.toList()
            // Only a failed step replaces its error and hint; other updates change the status alone.
            fun updateStep(index: Int, status: DiagnosticStatus, error: String? = null, hint: String? = null) {
                steps[index] = if (status == DiagnosticStatus.ERROR) {
                    steps[index].copy(status = status, message = error ?: "", errorHint = hint ?: "")
                } else {
                    steps[index].copy(status = status)
                }
                _diagnosticResults.value = steps.toList()
            }

            updateStep(0, DiagnosticStatus.RUNNING)
            var cpReachable = false
            var cpError = ""
            withContext(Dispatchers.IO) {
                try {
                    // A separate OkHttp client with 5 s timeouts sends a plain GET to each URL in
                    // order, and it is closed in finally. The first 2xx reply ends the loop;
                    // otherwise cpError keeps the last failure, either "HTTP <code>" or an
                    // exception message.
                    val client = HttpClient(io.ktor.client.engine.okhttp.OkHttp) {
                        install(HttpTimeout) {
                            requestTimeoutMillis = 5000
                            connectTimeoutMillis = 5000
                        }
                    }
                    try {
                        for (url in controlPlaneUrls()) {
                            try {
                                val resp = client.get(url)
                                if (resp.status.value in 200..299) {
                                    cpReachable = true
                                    break
                                }
                                cpError = "HTTP ${resp.status.value}"
                            } catch (e: Exception) {
                                cpError = e.message ?: e.toString()
                            }
                        }
                    } finally {
                        client.close()
                    }
                } catch (e: Exception) {
                    cpError = e.message ?: e.toString()
                }
            }
            if (cpReachable) {
                updateStep(0, DiagnosticStatus.SUCCESS)
            } else {
                updateStep(0, DiagnosticStatus.ERROR,
                    error = cpError,
                    hint = "Our infrastructure might be blocked or your internet is down. Try switching to mobile data or another Wi-Fi.")
            }

            // Uses the token field set by the login paths, not the saved token. A missing one
            // fails the step without any network call.
            val currentToken = token
            if (currentToken == null) {
                updateStep(1, DiagnosticStatus.ERROR,
                    error = "Not logged in",
                    hint = "Please log in first to test your access.")
            } else {
                updateStep(1, DiagnosticStatus.RUNNING)
                try {
                    val authClient = ControlPlaneClient(controlPlaneUrls())
                    authClient.authenticate(currentToken)
                    updateStep(1, DiagnosticStatus.SUCCESS)
                } catch (e: Exception) {
                    updateStep(1, DiagnosticStatus.ERROR,
                        error = "Token invalid: ${e.message}",
                        hint = "Your token might have expired or was typed incorrectly. Try logging out and in again.")
                }
            }

            val curServer = _selectedServer.value
            if (curServer == null) {
                _isDiagnosing.value = false
                return@launch
            }
            updateStep(2, DiagnosticStatus.RUNNING)
            // Any exception from the connect, whether a timeout, a refusal or DNS, is reported as
            // the port being blocked.
            try {
                withContext(Dispatchers.IO) {
                    // The server is contacted directly on its resolved TCP port.
                    checkServerTcpConnect(curServer)
                }
                updateStep(2, DiagnosticStatus.SUCCESS)
            } catch (e: Exception) {
                updateStep(2, DiagnosticStatus.ERROR,
                    error = "Port ${curServer.resolvedTcpPort()} blocked",
                    hint = "The connection to this specific server is blocked. Try selecting a different location.")
            }
            _isDiagnosing.value = false
        }
    }

    // ── Ping helpers ─────────────────────────────────────────────────────────

    private suspend fun refreshPings(forceRefresh: Boolean = false) {
        // The whole round runs under pingMutex, so overlapping callers (the periodic loop,
        // fetchServers, the relay toggle) wait their turn. Servers without a result are first
        // marked PINGING. Servers are then grouped by endpoint key, so each endpoint is probed
        // once for all of its servers. Example: two servers sharing one key with a fresh cache
        // entry are skipped unless forceRefresh is set.
        pingMutex.withLock {
            val current = _availableServers.value
            if (current.isEmpty()) return

            val isRelayEnabled = VpnStateHolder.relayEnabled.value
            withContext(Dispatchers.Main) {
                _availableServers.value = current.map { server ->
                    if (server.hasPingResult) server else server.copy(status = ServerReachabilityStatus.PINGING)
                }
            }

            val serversByEndpoint = current.groupBy { ServerPingCache.endpointKey(it.info, isRelayEnabled) }
            // Unless forced, endpoints whose cached ping is still fresh are skipped.
            val endpointsToPing = serversByEndpoint.filter { (_, servers) ->
                forceRefresh || run {
                    val cached = pingCache.get(servers.first().info, isRelayEnabled)
                    cached == null || !pingCache.isFresh(cached)
                }
            }
            if (endpointsToPing.isEmpty()) return

            withContext(Dispatchers.IO) {
                // PingGroups probes the chosen endpoints on the IO dispatcher; this coroutine's
                // scope is passed to it.
                PingGroups(endpointsToPing, this@VpnViewModel, isRelayEnabled).run(this)
            }
        }
    }

    /**
     * Applies one probe result to every listed address. A ping marks the server ONLINE. A failed
     * probe marks it OFFLINE only if it had no earlier result, so one failure does not hide a
     * server that answered before. Example: a server at 40 ms that gets a null result stays ONLINE
     * at 40. hasChanges turns true whenever an address matches, even if no field changes.
     */
    internal fun applyPingToAddresses(addresses: Collection<String>, ping: Long?) {
        if (addresses.isEmpty()) return
        val addressSet = addresses.toHashSet()
        val current = _availableServers.value
        var hasChanges = false
        val updated = current.map { server ->
            if (server.info.address !in addressSet) return@map server
            hasChanges = true
            when {
                ping != null -> server.copy(ping = ping, status = ServerReachabilityStatus.ONLINE, hasPingResult = true)
                !server.hasPingResult -> server.copy(ping = null, status = ServerReachabilityStatus.OFFLINE, hasPingResult = true)
                else -> server
            }
        }
        if (hasChanges) {
            _availableServers.value = updated
        }
    }

    internal suspend fun measurePing(host: String, port: Int, selectorManager: SelectorManager): Long? {
        // Delegates to the top-level measurePing on the IO dispatcher; note that it takes the
        // selector as its first argument.
        return withContext(Dispatchers.IO) { world.invibe.ximera.shared.viewmodel.measurePing(selectorManager, host, port) }
    }

    /**
     * DISCONNECTED and ERROR count as off and start a connect. Every other status, CONNECTING
     * included, counts as on.
     */
    fun toggleConnection() {
        val current = VpnStateHolder.status.value
        if (current == VpnStatus.DISCONNECTED || current == VpnStatus.ERROR) {
            requestConnect()
        } else {
            // Connected or in progress: clearing the trigger disconnects
            _vpnTrigger.value = ""
        }
    }

    /**
     * Does nothing without a token. Example: token "t" and a server "host" with port 443 and
     * resolved TCP port 8443 give the trigger "t|host:443:8443"; with no selection, the bare token
     * is written. Each call starts a new connection log session and clears the last disconnect
     * reason.
     */
    private fun requestConnect(reason: String = "Connect requested") {
        val t = token ?: return
        VpnStateHolder.clearDisconnectReason()
        ConnectionLog.beginSession()
        ConnectionLog.i(reason)
        val server = _selectedServer.value
        val triggerValue = if (server != null) {
            val tcp = server.resolvedTcpPort()
            "$t|${server.address}:${server.port}:$tcp"
        } else {
            t
        }
        _vpnTrigger.value = triggerValue
    }

    /**
     * Runs at most once per instance, since autoConnectAttempted is set only on a yes decision. A
     * "connection_limit" kick blocks it. The elevated-connect flag is consumed before the
     * decision, so it is used up even if the token or status check after the 900 ms delay fails.
     * Only a DISCONNECTED or ERROR status with a token leads to toggleConnection.
     */
    fun maybeAutoConnectOnLaunch() {
        if (autoConnectAttempted) return
        if (VpnStateHolder.sessionKickCode.value == "connection_limit") return
        val fromElevatedShutdown = VpnStateHolder.consumePendingElevatedConnect()
        val ok = shouldAttemptAutoConnect(
            fromElevatedShutdown,
            VpnStateHolder.autoConnect.value,
            DesktopLaunchFlags.backgroundService,
        )
        if (!ok) return
        autoConnectAttempted = true
        viewModelScope.launch {
            delay(900)
            val current = VpnStateHolder.status.value
            if (token != null && (current == VpnStatus.DISCONNECTED || current == VpnStatus.ERROR)) {
                val reason = when {
                    fromElevatedShutdown -> "Подключение после повышения прав"
                    DesktopLaunchFlags.backgroundService -> "Auto-connect (Windows background service)"
                    else -> "Auto-connect on app start"
                }
                ConnectionLog.i(reason)
                toggleConnection()
            }
        }
    }

    fun onKillSwitchToggled(enabled: Boolean) {
        setKillSwitchEnabled(enabled)
        if (enabled && isAndroidPlatform()) {
            _showKillSwitchHelp.value = true
        }
    }

    /**
     * Clears the blocking state first. The system proxy is switched off only when no tunnel is up
     * or coming up, so an active connection keeps its proxy.
     */
    fun unblockKillSwitch() {
        VpnStateHolder.setKillSwitchActive(false)
        setKillSwitchBlocking(false)
        if (VpnStateHolder.status.value != VpnStatus.CONNECTED
            && VpnStateHolder.status.value != VpnStatus.CONNECTING) {
            setSystemProxy(false)
        }
        ConnectionLog.i("Kill Switch unblocked")
    }

    fun dismissKillSwitchHelp() {
        // Also cancels a waiting settings open, so the settings screen does not appear later by
        // itself.
        _showKillSwitchHelp.value = false
        cancelPendingSystemVpnSettingsOpen()
    }

    fun dismissAlwaysOnHelp() {
        // Also cancels a waiting settings open, so the settings screen does not appear later by
        // itself.
        _showAlwaysOnHelp.value = false
        cancelPendingSystemVpnSettingsOpen()
    }

    fun openKillSwitchSystemSettings() {
        openSystemVpnSettingsAfterTunnel()
    }

    fun openAlwaysOnVpnSettings() {
        if (!isAndroidPlatform()) return
        // Opens the settings at once when the policy allows it for the current status. Otherwise
        // the help stays shown while openSystemVpnSettingsAfterTunnel waits for a tunnel.
        if (AndroidAlwaysOnSettingsPolicy.canOpenSettingsImmediately(VpnStateHolder.status.value)) {
            _showAlwaysOnHelp.value = false
            openVpnSystemSettings()
        } else {
            _showAlwaysOnHelp.value = true
            openSystemVpnSettingsAfterTunnel()
        }
    }

    private fun cancelPendingSystemVpnSettingsOpen() {
        // Clears the pending flag first, so a job that has already finished waiting still skips
        // the open.
        pendingOpenSystemVpnSettings = false
        openSystemVpnSettingsJob?.cancel()
        openSystemVpnSettingsJob = null
        _alwaysOnSettingsBusy.value = false
    }

    /**
     * Android only, one wait at a time thanks to the busy flag. If the policy says to start a
     * connect, one is requested, which needs a token. The job then waits up to CONNECT_TIMEOUT_MS,
     * pauses SETTINGS_AFTER_CONNECT_DELAY_MS after a successful connect, and opens the settings
     * unless a dismissal cleared the pending flag. The finally block resets both flags on every
     * exit, cancellation included.
     */
    private fun openSystemVpnSettingsAfterTunnel() {
        if (!isAndroidPlatform()) return
        if (_alwaysOnSettingsBusy.value) return
        pendingOpenSystemVpnSettings = true
        openSystemVpnSettingsJob = viewModelScope.launch {
            try {
                _alwaysOnSettingsBusy.value = true
                val initial = VpnStateHolder.status.value

                if (!AndroidAlwaysOnSettingsPolicy.canOpenSettingsImmediately(initial)) {
                    if (AndroidAlwaysOnSettingsPolicy.shouldStartConnect(initial)) {
                        if (token == null) {
                            ConnectionLog.w("Always-on settings: no token, not connecting")
                            return@launch
                        }
                        requestConnect("Connect so Android lists Ximera in VPN settings")
                    }
                    // Starts true when already CONNECTING, so an immediate ERROR ends the wait.
                    // Example: from DISCONNECTED, the first status seen is DISCONNECTED with
                    // connecting false, so the wait goes on; after CONNECTING and then ERROR it
                    // returns ERROR, which is logged, and the settings stay closed.
                    var connecting = initial == VpnStatus.CONNECTING
                    // Wait until the tunnel is up, or until a started attempt has ended
                    val result = withTimeoutOrNull(AndroidAlwaysOnSettingsPolicy.CONNECT_TIMEOUT_MS) {
                        VpnStateHolder.status.first { st ->
                            if (st == VpnStatus.CONNECTING) connecting = true
                            st == VpnStatus.CONNECTED ||
                                (connecting && (st == VpnStatus.ERROR || st == VpnStatus.DISCONNECTED))
                        }
                    }
                    if (result != VpnStatus.CONNECTED) {
                        ConnectionLog.w("Always-on settings: VPN not connected, system settings not opened")
                        return@launch
                    }
                    delay(AndroidAlwaysOnSettingsPolicy.SETTINGS_AFTER_CONNECT_DELAY_MS)
                }

                // Checked after the waits because a dismissal during them sets it false.
                if (!pendingOpenSystemVpnSettings) return@launch
                _showAlwaysOnHelp.value = false
                _showKillSwitchHelp.value = false
                openVpnSystemSettings()
            } finally {
                _alwaysOnSettingsBusy.value = false
                pendingOpenSystemVpnSettings = false
            }
        }
    }

    fun maybePromptBatteryOptimization() {
        // Shown at most once. If the app is already exempt, the prompt is recorded as shown
        // without being displayed.
        if (!isAndroidPlatform() || VpnStateHolder.batteryPromptShown.value) return
        if (isIgnoringBatteryOptimizations()) {
            VpnStateHolder.setBatteryPromptShown(true)
            return
        }
        _showBatteryPrompt.value = true
    }

    fun dismissBatteryPrompt() {
        _showBatteryPrompt.value = false
        VpnStateHolder.setBatteryPromptShown(true)
    }

    fun acceptBatteryPrompt() {
        _showBatteryPrompt.value = false
        VpnStateHolder.setBatteryPromptShown(true)
        requestIgnoreBatteryOptimizations()
    }

    fun openBatteryOptimizationFromSettings() {
        if (!isIgnoringBatteryOptimizations()) {
            requestIgnoreBatteryOptimizations()
        }
    }

    fun isBatteryOptimizationExempt(): Boolean = isIgnoringBatteryOptimizations()

    /**
     * Connect path with one retry: start a client; on failure, stop it, refresh the bootstrap,
     * reset the working URL and start a fresh one. If the retry fails too, the status becomes
     * ERROR, the message is shown and client is set to null. The preferred address is the
     * selection, else a non-blank saved address, else null.
     */
    private fun connect(token: String) {
        viewModelScope.launch {
            VpnStateHolder.updateStatus(VpnStatus.CONNECTING)
            _errorMessage.value = null

            try {
                val preferredAddr =
                    _selectedServer.value?.address
                        ?: VpnStateHolder.lastServerAddress.value.takeIf { it.isNotBlank() }

                // Try the current channels first, then refresh the bootstrap once and retry
                // before giving up. Try → fail → refresh bootstrap → retry.
                fun build(): XimeraClient =
                    XimeraClient(controlPlaneUrls(), token, preferredAddr)

                val firstClient = build()
                client = try {
                    firstClient.start(viewModelScope)
                    firstClient
                } catch (e: Exception) {
                    // Tear down what the failed attempt may have started before replacing it —
                    // otherwise the discarded client keeps running behind the new one.
                    try { firstClient.stop() } catch (ignored: Exception) {}
                    ConnectionLog.w("Connect failed, refreshing bootstrap: ${e.message}")
                    BootstrapChannels.refresh()
                    ControlPlaneClient.resetWorkingUrl()
                    build().also { it.start(viewModelScope) }
                }
                VpnStateHolder.updateStatus(VpnStatus.CONNECTED)
            } catch (e: Exception) {
                VpnStateHolder.updateStatus(VpnStatus.ERROR)
                _errorMessage.value = e.message ?: "Connection failed"
                client = null
            }
        }
    }

    private fun disconnect() {
        // Stops the running client if there is one, then reports DISCONNECTED whether or not a
        // client existed.
        client?.stop()
        client = null
        VpnStateHolder.updateStatus(VpnStatus.DISCONNECTED)
    }

    /**
     * Connectivity probe: sends an HTTP GET to the target, logs each step and analyzes failures.
     */
    fun runConnectionTest(targetUrl: String = "https://www.google.com") {
        viewModelScope.launch {
            _isTestingConnection.value = true
            val logs = mutableListOf<String>()

            fun appendLog(msg: String) {
                logs.add(msg)
                _testLogs.value = logs.toList()
            }

            appendLog("Starting connection test to: $targetUrl")

            val httpClient = HttpClient {
                install(HttpTimeout) {
                    requestTimeoutMillis = 5000
                    connectTimeoutMillis = 5000
                    socketTimeoutMillis = 5000
                }
            }

            try {
                appendLog("Parsing URL...")
                val urlToTest = if (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) {
                    targetUrl
                } else {
                    "https://$targetUrl"
                }

                appendLog("Sending HTTP GET request to $urlToTest...")
                val startTime = TimeSource.Monotonic.markNow()
                val response = httpClient.get(urlToTest)
                val elapsed = startTime.elapsedNow().inWholeMilliseconds

                appendLog("OK: HTTP ${response.status.value} ${response.status.description} (took ${elapsed}ms)")
            } catch (e: Exception) {
                appendLog("Error: ${e::class.simpleName ?: "Exception"}")
                e.message?.let { appendLog("Message: $it") }
                e.cause?.let { cause ->
                    appendLog("Cause: ${cause::class.simpleName}: ${cause.message}")
                }

                // Analysis
                val errorMsg = e.message?.lowercase() ?: ""
                when {
                    errorMsg.contains("timeout") || errorMsg.contains("timed out") -> {
                        appendLog("Analysis: Connection timed out. This usually means packets are being dropped by a firewall, DPI, or the VPN data-plane server is unresponsive.")
                    }
                    errorMsg.contains("refused") || errorMsg.contains("econnrefused") -> {
                        appendLog("Analysis: Connection refused. The target server or VPN proxy explicitly rejected the TCP connection.")
                    }
                    errorMsg.contains("resolve") || errorMsg.contains("unknownhost") || errorMsg.contains("dns") -> {
                        appendLog("Analysis: DNS resolution failed. Check your DNS settings or if the system DNS resolver is blocked.")
                    }
                    else -> {
                        appendLog("Analysis: Connection aborted. Check if local security software (antivirus, firewall) or your ISP is terminating the connection.")
                    }
                }
            } finally {
                httpClient.close()
                _isTestingConnection.value = false
            }
        }
    }

    fun runSpeedTest() {
        // Uses its own client with long timeouts and closes it in finally. Ping is three empty
        // GETs 100 ms apart, averaged and truncated: 31, 32 and 34 ms give 32. Then 10 MB are
        // downloaded and 5 MB of repeated 0x42 bytes are uploaded, and each rate comes from total
        // bytes over total time.
        viewModelScope.launch {
            _isSpeedTesting.value = true
            _speedTestPhase.value = SpeedTestPhase.PING
            _liveSpeedMbps.value = 0.0
            _speedTestResult.value = null

            val speedTestClient = HttpClient {
                install(HttpTimeout) {
                    requestTimeoutMillis = 60_000
                    connectTimeoutMillis = 15_000
                    socketTimeoutMillis = 60_000
                }
            }
            try {
                // 1) PING
                val pings = mutableListOf<Long>()
                repeat(3) {
                    val t = TimeSource.Monotonic.markNow()
                    val pingBuilder = HttpRequestBuilder().apply {
                        url("${Config.SPEED_TEST_BASE_URL}/__down?bytes=0")
                        method = HttpMethod.Get
                    }
                    HttpStatement(pingBuilder, speedTestClient).execute()
                    pings.add(t.elapsedNow().inWholeMilliseconds)
                    // small spacing
                    delay(100)
                }
                val avgPing = pings.average().toLong()
                _speedTestResult.value = SpeedTestResult(latencyMs = avgPing)

                // 2) DOWNLOAD
                _speedTestPhase.value = SpeedTestPhase.DOWNLOAD
                val bytesPerTest = 10_000_000 // 10 MB
                val downloadStart = TimeSource.Monotonic.markNow()
                // Live speed is measured between consecutive progress callbacks
                var downloadLastMark = downloadStart
                var downloadLastBytes = 0L
                var downloadLiveMbps = 0.0
                val downloadBuilder = HttpRequestBuilder().apply {
                    url("${Config.SPEED_TEST_BASE_URL}/__down?bytes=$bytesPerTest")
                    method = HttpMethod.Get
                    // The live rate is taken between consecutive callbacks, without smoothing:
                    // 500_000 bytes over 100 ms give 40 Mbps. A callback within the same
                    // millisecond is skipped, so the division never uses zero.
                    onDownload { bytesReadTotal, _ ->
                        val ms = downloadLastMark.elapsedNow().inWholeMilliseconds
                        if (ms > 0) {
                            downloadLiveMbps = ((bytesReadTotal - downloadLastBytes) * 8.0) / (ms / 1000.0) / 1_000_000.0
                            _liveSpeedMbps.value = downloadLiveMbps
                            downloadLastMark = TimeSource.Monotonic.markNow()
                            downloadLastBytes = bytesReadTotal
                        }
                    }
                }
                val data = HttpStatement(downloadBuilder, speedTestClient).execute().body<ByteArray>()
                val msDown = downloadStart.elapsedNow().inWholeMilliseconds
                // Example: 10_000_000 bytes in 2000 ms give 80_000_000 bits / 2 s = 40 Mbps.
                // coerceAtLeast(1) keeps the divisor above zero.
                val dMbps = (data.size * 8.0) / (msDown.coerceAtLeast(1) / 1000.0) / 1_000_000.0
                _liveSpeedMbps.value = dMbps
                // The fallback rebuilds the result if it was cleared while the download ran.
                _speedTestResult.value = _speedTestResult.value?.copy(downloadMbps = dMbps)
                    ?: SpeedTestResult(downloadMbps = dMbps, latencyMs = avgPing)

                // 3) UPLOAD
                _speedTestPhase.value = SpeedTestPhase.UPLOAD
                _liveSpeedMbps.value = 0.0
                val uploadSize = 5_000_000 // 5 MB
                val payload = ByteArray(uploadSize) { 0x42 }
                val uploadStart = TimeSource.Monotonic.markNow()
                // Live speed is measured between consecutive progress callbacks
                var uploadLastMark = uploadStart
                var uploadLastBytes = 0L
                var uploadLiveMbps = 0.0
                val uploadBuilder = HttpRequestBuilder().apply {
                    method = HttpMethod.Post
                    url("${Config.SPEED_TEST_BASE_URL}/__up")
                    setBody(payload)
                    // Same between-callback rate as the download, using bytes sent.
                    onUpload { bytesSentTotal, _ ->
                        val ms = uploadLastMark.elapsedNow().inWholeMilliseconds
                        if (ms > 0) {
                            uploadLiveMbps = ((bytesSentTotal - uploadLastBytes) * 8.0) / (ms / 1000.0) / 1_000_000.0
                            _liveSpeedMbps.value = uploadLiveMbps
                            uploadLastMark = TimeSource.Monotonic.markNow()
                            uploadLastBytes = bytesSentTotal
                        }
                    }
                }
                HttpStatement(uploadBuilder, speedTestClient).execute()
                val msUp = uploadStart.elapsedNow().inWholeMilliseconds
                // Uses the payload size rather than the callback totals: 5_000_000 bytes in 1000
                // ms give 40 Mbps.
                val uMbps = (payload.size * 8.0) / (msUp.coerceAtLeast(1) / 1000.0) / 1_000_000.0
                _liveSpeedMbps.value = uMbps
                _speedTestResult.value = _speedTestResult.value?.copy(uploadMbps = uMbps)
                    ?: SpeedTestResult(dMbps, uMbps, avgPing)

                _speedTestPhase.value = SpeedTestPhase.DONE
            } catch (t: Exception) {
                // Any failure replaces the partial results with an error-only result and returns
                // to IDLE.
                val msg = t.message ?: t::class.simpleName ?: "Speed test failed"
                _speedTestResult.value = SpeedTestResult(null, null, null, msg)
                _speedTestPhase.value = SpeedTestPhase.IDLE
                _liveSpeedMbps.value = 0.0
            } finally {
                speedTestClient.close()
                _isSpeedTesting.value = false
                // Puts the phase back to IDLE on any exit that did not reach DONE.
                if (_speedTestPhase.value != SpeedTestPhase.DONE) {
                    _speedTestPhase.value = SpeedTestPhase.IDLE
                }
            }
        }
    }

    // ---- Speed Test ----

    fun clearSpeedTestResult() {
        _speedTestResult.value = null
        _speedTestPhase.value = SpeedTestPhase.IDLE
        _liveSpeedMbps.value = 0.0
    }

    // ---- Bug Report ----

    sealed interface BugReportState {
        object Idle : BugReportState
        object Sending : BugReportState
        data class Success(val reportId: String) : BugReportState
        data class Error(val message: String) : BugReportState
    }

    // ---- Network Diagnostics ----

    data class DiagnosticStep(
        val name: String,
        val status: DiagnosticStatus,
        val message: String = "",
        val description: String = "",
        val errorHint: String = "",
    )

    /**
     * Each figure stays null until its phase finishes. error is set only by a failed run, whose
     * result leaves the other three fields null.
     */
    data class SpeedTestResult(
        val downloadMbps: Double? = null,
        val uploadMbps: Double? = null,
        val latencyMs: Long? = null,
        val error: String? = null,
    )

    private fun <T : Throwable> rethrow(throwable: Throwable): Nothing {
        throw throwable
    }
}
