package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import world.invibe.ximera.InstalledApp
import world.invibe.ximera.appVersionLabel
import world.invibe.ximera.controlPlaneUrls
import world.invibe.ximera.isAndroidPlatform
import world.invibe.ximera.platform
import world.invibe.ximera.shared.XimeraClient
import world.invibe.ximera.shared.protocol.InboxNotification
import world.invibe.ximera.shared.util.SessionLogInfo

class VpnViewModel : ViewModel() {

    val preferredIpType: StateFlow<String> = VpnStateHolder.preferredIpType

    private lateinit var client: XimeraClient

    // --- Settings from VpnStateHolder ---
    val splitTunnelingEnabled: StateFlow<Boolean> = VpnStateHolder.splitTunnelingEnabled
    val useFragmentation: StateFlow<Boolean> = VpnStateHolder.useFragmentation
    val killSwitchEnabled: StateFlow<Boolean> = VpnStateHolder.killSwitchEnabled
    val isKillSwitchActive: StateFlow<Boolean> = VpnStateHolder.isKillSwitchActive
    val autoConnect: StateFlow<Boolean> = VpnStateHolder.autoConnect
    val autoConnectOnBoot: StateFlow<Boolean> = VpnStateHolder.autoConnectOnBoot
    val autoSendCrashReports: StateFlow<Boolean> = VpnStateHolder.autoSendCrashReports
    val qsTileEnabled: StateFlow<Boolean> = VpnStateHolder.qsTileEnabled
    val windowsBackgroundService: StateFlow<Boolean> =
        _windowsBackgroundService.asStateFlow()

    val windowsBackgroundServiceBusy: StateFlow<Boolean> =
        VpnStateHolder._windowsBackgroundServiceBusy.asStateFlow()
    val customDns: StateFlow<String> = VpnStateHolder.customDns
    val excludedApps: StateFlow<List<String>> = VpnStateHolder.excludedApps
    val vpnAwareApps: StateFlow<Set<String>> = VpnStateHolder.vpnAwareApps
    val excludedRoutes: StateFlow<List<String>> = VpnStateHolder.excludedRoutes
    val savedToken: StateFlow<String> = VpnStateHolder.savedToken
    val language: StateFlow<String> = VpnStateHolder.language
    val theme: StateFlow<String> = VpnStateHolder.theme
    val inboxItems: StateFlow<List<InboxNotification>> = VpnStateHolder.inboxItems
    val inboxUnread: StateFlow<Int> = VpnStateHolder.inboxUnread
    val inboxBanner: StateFlow<InboxNotification?> = VpnStateHolder.inboxBanner

    // --- Connection Log ---
    val connectionLogs: StateFlow<List<String>> = ConnectionLog.entries
    
    // --- Saved Session Logs ---
    val savedSessions: StateFlow<List<SessionLogInfo>> = ConnectionLog.savedSessions
    
    private val _selectedSessionFileName = MutableStateFlow<String?>(null)
    val selectedSessionFileName: StateFlow<String?> = _selectedSessionFileName.asStateFlow()
    
    private val _selectedSessionLogs = MutableStateFlow<List<String>>(emptyList())
    val selectedSessionLogs: StateFlow<List<String>> = _selectedSessionLogs.asStateFlow()
    
    /**
     * Sets the selected name before reading, so the name and its lines can briefly disagree;
     * passing null clears both. Blank lines are dropped, so an empty or whitespace-only file
     * yields an empty list.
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
    
    fun deleteSession(fileName: String) {
        ConnectionLog.deleteSessionLog(fileName)
        // Only clears the selection when the deleted file is the one on screen; any other
        // selection stays as it is.
        if (_selectedSessionFileName.value == fileName) {
            selectSession(null)
        }
    }

    // --- Bug Report ---
    private val _bugReportState = MutableStateFlow<BugReportState>(BugReportState.Idle)
    val bugReportState: StateFlow<BugReportState> = _bugReportState.asStateFlow()

    fun resetBugReportState() {
        _bugReportState.value = BugReportState.Idle
    }

    /**
     * Sends the chosen session file, or the live connection log joined with newlines when no file
     * is given. The state moves from Sending to Success or Error, and stays there until
     * resetBugReportState.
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
                val api = world.invibe.ximera.shared.net.ControlPlaneClient(controlPlaneUrls)
                // A blank contact or saved token is sent as null rather than as an empty string.
                // The session name falls back to the current session, so the report always names a
                // session, even when the live log is sent.
                val resp = api.sendFeedback(
                    world.invibe.ximera.shared.protocol.FeedbackRequest(
                        description = description.trim(),
                        contact = contact?.trim()?.takeIf { it.isNotEmpty() },
                        log = content,
                        platform = platform.name,
                        appVersion = appVersionLabel,
                        hwid = platform.hwid,
                        token = VpnStateHolder.savedToken.value.takeIf { it.isNotBlank() },
                        sessionFileName = sessionFileName ?: ConnectionLog.getCurrentSessionFileName()
                    )
                )
                // A null reportId still counts as success and shows "ok".
                _bugReportState.value = BugReportState.Success(resp.reportId ?: "ok")
            } catch (e: Exception) {
                // Any exception, including network failures, ends in Error; a null message is
                // replaced with a fixed fallback text.
                _bugReportState.value = BugReportState.Error(e.message ?: "Failed to send report")
            }
        }
    }

    fun clearConnectionLogs() {
        ConnectionLog.clear()
    }

    // --- Installed Apps ---
    private val _installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val installedApps: StateFlow<List<InstalledApp>> = _installedApps.asStateFlow()

    private val _appLabels = MutableStateFlow<Map<String, String>>(emptyMap())
    val appLabels: StateFlow<Map<String, String>> = _appLabels.asStateFlow()

    fun refreshInstalledApps() {
        viewModelScope.launch {
            // Loads on the IO dispatcher, and publishes results on the scope's dispatcher. If two
            // apps share a package name, the label of the last one wins.
            val apps = withContext(Dispatchers.IO) { loadInstalledApps() }
            _installedApps.value = apps
            _appLabels.value = apps.associate { it.packageName to it.label }
        }
    }

    private val _vpnAwareScanning = MutableStateFlow(false)
    val vpnAwareScanning: StateFlow<Boolean> = _vpnAwareScanning.asStateFlow()

    private val vpnAwareScanMutex = Mutex()

    /**
     * Does nothing off Android. The mutex makes overlapping calls queue rather than run at the
     * same time, so each later scan waits and then runs in full.
     */
    fun scanVpnAwareApps() {
        if (!isAndroidPlatform()) return
        viewModelScope.launch {
            vpnAwareScanMutex.withLock {
                _vpnAwareScanning.value = true
                // Results are applied only on success. A failed scan leaves the earlier VPN-aware
                // set untouched.
                try {
                    val result = withContext(Dispatchers.IO) {
                        collectVpnAwareScan()
                    }
                    VpnStateHolder.applyVpnAwareScan(result)
                } catch (e: Exception) {
                    // A failed scan is ignored.
                } finally {
                    // Runs on success and failure alike, so the scanning flag never stays true
                    // after a scan ends.
                    _vpnAwareScanning.value = false
                }
            }
        }
    }

    // --- Traffic Stats ---
    val usedBytes: StateFlow<Long> = world.invibe.ximera.shared.util.TrafficStats.usedBytes
    val trafficLimit: StateFlow<Long> = world.invibe.ximera.shared.util.TrafficStats.limitBytes
    val sessionBytesUp: StateFlow<Long> = VpnStateHolder.txUsage
    val sessionBytesDown: StateFlow<Long> = VpnStateHolder.rxUsage
    val trafficHistory: StateFlow<List<DailyTrafficBucket>> = VpnStateHolder.trafficHistory

    // --- Speed Stats ---

    val speedDownBps: StateFlow<Long> = VpnStateHolder.speedDownBps
    val speedUpBps: StateFlow<Long> = VpnStateHolder.speedUpBps
    val speedHistory: StateFlow<List<SpeedDataPoint>> = VpnStateHolder.speedHistory

}
