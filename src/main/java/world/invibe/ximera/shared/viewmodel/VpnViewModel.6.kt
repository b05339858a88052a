package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import world.invibe.ximera.shared.ServerCatalog
import world.invibe.ximera.shared.XimeraClient
import world.invibe.ximera.shared.net.BootstrapChannels
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.EndpointDirectory
import world.invibe.ximera.shared.net.ServerPingCache
import world.invibe.ximera.shared.net.TokenCheckCache
import world.invibe.ximera.shared.protocol.ServerInfo

class VpnViewModel : ViewModel() {
    private var client: XimeraClient? = null
    private var token: String? = null
    private val _isLoggedIn = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())
    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)
    private val pingCache = ServerPingCache
    private val tokenCheck = TokenCheckCache

    fun setStatus(status: VpnStatus) {
        VpnStateHolder.updateStatus(status)
    }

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

    private suspend fun fetchServers(forcePings: Boolean = false) {
        val token = this.token ?: return
        val relayEnabled = VpnStateHolder.relayEnabled.value
        val previous = _availableServers.value.associateBy { it.info.address }
        try {
            val servers = try {
                ControlPlaneClient(controlPlaneUrls()).getServers(token)
            } catch (e: Exception) {
                // Catalog unreachable: refresh bootstrap endpoints and retry once.
                ConnectionLog.w("Catalog failed, refreshing bootstrap: ${e.message}")
                BootstrapChannels.refresh()
                ControlPlaneClient.resetWorkingUrl()
                ControlPlaneClient(controlPlaneUrls()).getServers(token)
            }
            // Keep the previously known location until the new one is filled in.
            val hydrated = servers.map { info ->
                val ping = previous[info.address]
                val location = ping?.info?.location
                    ?.takeUnless { it.isBlank() || it == "\u2026" }
                    ?: "\u2026"
                hydrateServerPing(info.copy(location = location), ping, pingCache.get(info, relayEnabled))
            }
            _availableServers.value = hydrated
            if (_selectedServer.value == null) {
                val lastAddress = VpnStateHolder.lastServerAddress.value
                _selectedServer.value = hydrated.firstOrNull { it.info.address == lastAddress }?.info
                    ?: hydrated.minByOrNull { it.info.currentLoad }?.info
                    ?: hydrated.firstOrNull()?.info
            }

            val resolvedServers = withContext(Dispatchers.IO) {
                servers.map { it.resolve() }
            }
            val current = _availableServers.value.associateBy { it.info.address }
            val selectedAddress = _selectedServer.value?.address
            _availableServers.value = resolvedServers.map { info ->
                hydrateServerPing(info, current[info.address], pingCache.get(info, relayEnabled))
            }
            _selectedServer.value = resolvedServers.firstOrNull { it.address == selectedAddress }
                ?: resolvedServers.minByOrNull { it.currentLoad }
                ?: resolvedServers.firstOrNull()
            _selectedServer.value?.let {
                VpnStateHolder.setLastServer(it.address, it.port, it.resolvedTcpPort())
            }
            refreshPings(forcePings)
        } catch (e: Exception) {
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

}
