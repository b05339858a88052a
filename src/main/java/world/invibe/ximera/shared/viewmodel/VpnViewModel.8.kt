package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import world.invibe.ximera.DesktopLaunchFlags
import world.invibe.ximera.isAndroidPlatform
import world.invibe.ximera.openVpnSystemSettings
import world.invibe.ximera.requestIgnoreBatteryOptimizations
import world.invibe.ximera.isIgnoringBatteryOptimizations
import world.invibe.ximera.setKillSwitchBlocking
import world.invibe.ximera.setSystemProxy
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.vpn.AndroidAlwaysOnSettingsPolicy

class VpnViewModel : ViewModel() {

    val status: StateFlow<VpnStatus> = VpnStateHolder.status

    private var token: String? = null

    private lateinit var _selectedServer: MutableStateFlow<ServerInfo?>

    // Connection trigger: "<token>|<address>:<port>:<tcpPort>",
    // or an empty string to disconnect.
    private lateinit var _vpnTrigger: MutableStateFlow<String>

    private var autoConnectAttempted = false

    private lateinit var _showBatteryPrompt: MutableStateFlow<Boolean>
    private lateinit var _showKillSwitchHelp: MutableStateFlow<Boolean>
    private lateinit var _showAlwaysOnHelp: MutableStateFlow<Boolean>

    private lateinit var _alwaysOnSettingsBusy: MutableStateFlow<Boolean>

    private var pendingOpenSystemVpnSettings = false
    private var openSystemVpnSettingsJob: Job? = null

    fun toggleConnection() {
        val current = VpnStateHolder.status.value
        if (current == VpnStatus.DISCONNECTED || current == VpnStatus.ERROR) {
            requestConnect()
        } else {
            // Connected or in progress: clearing the trigger disconnects
            _vpnTrigger.value = ""
        }
    }

    private fun requestConnect(reason: String = "Connect requested") {
        // Without a token nothing happens: no log session is begun and the trigger is left
        // unchanged.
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

    fun maybeAutoConnectOnLaunch() {
        // The flag is set only once a launch attempt passes the checks, so an earlier call that
        // bailed out does not block a later one.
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
            // Status and token are read again after the delay, because the user may have connected
            // in the meantime. If the token is still null, no retry happens because the flag is
            // already set.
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

    fun unblockKillSwitch() {
        VpnStateHolder.setKillSwitchActive(false)
        setKillSwitchBlocking(false)
        // Turning the system proxy off could break a tunnel that is up or starting, so it is only
        // turned off when the tunnel is neither.
        if (VpnStateHolder.status.value != VpnStatus.CONNECTED
            && VpnStateHolder.status.value != VpnStatus.CONNECTING) {
            setSystemProxy(false)
        }
        ConnectionLog.i("Kill Switch unblocked")
    }

    fun dismissKillSwitchHelp() {
        _showKillSwitchHelp.value = false
        cancelPendingSystemVpnSettingsOpen()
    }

    fun dismissAlwaysOnHelp() {
        _showAlwaysOnHelp.value = false
        cancelPendingSystemVpnSettingsOpen()
    }

    fun openKillSwitchSystemSettings() {
        openSystemVpnSettingsAfterTunnel()
    }

    fun openAlwaysOnVpnSettings() {
        if (!isAndroidPlatform()) return
        if (AndroidAlwaysOnSettingsPolicy.canOpenSettingsImmediately(VpnStateHolder.status.value)) {
            _showAlwaysOnHelp.value = false
            openVpnSystemSettings()
        } else {
            _showAlwaysOnHelp.value = true
            openSystemVpnSettingsAfterTunnel()
        }
    }

    private fun cancelPendingSystemVpnSettingsOpen() {
        pendingOpenSystemVpnSettings = false
        openSystemVpnSettingsJob?.cancel()
        openSystemVpnSettingsJob = null
        _alwaysOnSettingsBusy.value = false
    }

    /**
     * Both the help dialogs and the settings screen lead here. The busy flag keeps a second tap
     * from starting another wait.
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
                    // An ERROR or DISCONNECTED status seen before any CONNECTING must not end the
                    // wait. It only counts as a failed attempt once a connect has actually
                    // started.
                    var connecting = initial == VpnStatus.CONNECTING
                    // Wait until the tunnel is up, or until a started attempt has ended
                    val result = withTimeoutOrNull(90_000) {
                        VpnStateHolder.status.first { st ->
                            if (st == VpnStatus.CONNECTING) connecting = true
                            st == VpnStatus.CONNECTED ||
                                (connecting && (st == VpnStatus.ERROR || st == VpnStatus.DISCONNECTED))
                        }
                    }
                    // A null result after 90 s, or a finished attempt that did not connect, leaves
                    // the settings screen unopened.
                    if (result != VpnStatus.CONNECTED) {
                        ConnectionLog.w("Always-on settings: VPN not connected, system settings not opened")
                        return@launch
                    }
                    delay(500)
                }

                // Dismissing a help dialog clears this flag, so settings are not opened after the
                // user has backed out.
                if (!pendingOpenSystemVpnSettings) return@launch
                _showAlwaysOnHelp.value = false
                _showKillSwitchHelp.value = false
                openVpnSystemSettings()
            } finally {
                // This also runs on cancel or an early return, so the busy flag is never left set.
                _alwaysOnSettingsBusy.value = false
                pendingOpenSystemVpnSettings = false
            }
        }
    }

    fun maybePromptBatteryOptimization() {
        // The prompt appears at most once. If the app is already exempt, it is marked as shown
        // without asking.
        if (!isAndroidPlatform() || VpnStateHolder.batteryPromptShown.value) return
        if (isIgnoringBatteryOptimizations()) {
            VpnStateHolder.setBatteryPromptShown(true)
            return
        }
        _showBatteryPrompt.value = true
    }

    fun dismissBatteryPrompt() {
        _showBatteryPrompt.value = false
        // Declining also counts as shown, so the prompt does not return.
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

}
