package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.network.selector.SelectorManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import world.invibe.ximera.shared.XimeraClient
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.ServerPingCache
import world.invibe.ximera.shared.protocol.ServerInfo

class VpnViewModel : ViewModel() {

    enum class DiagnosticStatus {
        PENDING,
        RUNNING,
        SUCCESS,
        ERROR
    }

    private var client: XimeraClient? = null

    private val _isDiagnosing = MutableStateFlow(false)

    private val _diagnosticResults = MutableStateFlow<List<DiagnosticStep>>(emptyList())
    private val _availableServers = MutableStateFlow<List<ServerWithPing>>(emptyList())
    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)

    private var token: String? = null

    internal val pingCache: ServerPingCache = ServerPingCache()
    private val pingMutex = Mutex()


    /**
     * Reads the previous address before overwriting the selection, so the reconnect decision
     * compares the old server with the new one. With nothing selected yet, it falls back to the
     * last server recorded in VpnStateHolder.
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
                    steps[index].copy(status = status, error = error, hint = hint)
                } else {
                    steps[index].copy(status = status)
                }
                // Publishes a fresh copy each time. Re-assigning the same mutated list would equal
                // the current value, and StateFlow would not emit it.
                _diagnosticResults.value = steps.toList()
            }

            updateStep(0, DiagnosticStatus.RUNNING)
            var cpReachable = false
            var cpError = ""
            withContext(Dispatchers.IO) {
                try {
                    val client = HttpClient(io.ktor.client.engine.okhttp.OkHttp) {
                        install(io.ktor.client.plugins.HttpTimeout) {
                            requestTimeoutMillis = 5000
                            connectTimeoutMillis = 5000
                        }
                    }
                    try {
                        // The first 2xx response ends the loop. If every URL fails, cpError holds
                        // only the last failure. With no URLs, the step fails with an empty error.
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
                        // Closed in finally so the OkHttp engine is released whether or not a URL
                        // succeeded.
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

            // The token check runs even when the control plane was unreachable, so each step
            // reports its own result.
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
            // With no server selected, the third step stays PENDING and diagnostics end here.
            if (curServer == null) {
                _isDiagnosing.value = false
                return@launch
            }
            updateStep(2, DiagnosticStatus.RUNNING)
            try {
                withContext(Dispatchers.IO) {
                    // A relay admission sends the test through the relay prepare path. Otherwise
                    // the server is contacted directly on its resolved TCP port.
                    val relayAdmission = lookupRelayAdmission(curServer)
                    if (relayAdmission != null) {
                        relayConfigClientFactory().requestPrepare(relayAdmission.token).close()
                    } else {
                        DirectServerClient(curServer.address, curServer.resolvedTcpPort()).use { dp ->
                            dp.prepare(UUID.randomUUID().toString().replace("-", ""))
                        }
                    }
                }
                updateStep(2, DiagnosticStatus.SUCCESS)
            } catch (e: Exception) {
                // Any failure in this step is reported as the port being blocked, whatever the
                // exception was.
                updateStep(2, DiagnosticStatus.ERROR,
                    error = "Port ${curServer.resolvedTcpPort()} blocked",
                    hint = "The connection to this specific server is blocked. Try selecting a different location.")
            }
            _isDiagnosing.value = false
        }
    }

    // ── Ping helpers ─────────────────────────────────────────────────────────

    private suspend fun refreshPings(forceRefresh: Boolean = false) {
        // Serialises refreshes so overlapping calls don't ping the same endpoints twice. Early
        // returns inside withLock still release the lock.
        pingMutex.withLock {
            val current = _availableServers.value
            if (current.isEmpty()) return

            val isRelayEnabled = VpnStateHolder.relayEnabled.value
            withContext(Dispatchers.Main) {
                // Only servers without a result show PINGING. Servers that already have one keep
                // it visible while the new ping runs.
                _availableServers.value = current.map { server ->
                    if (server.hasPingResult) server else server.copy(status = ServerReachabilityStatus.PINGING)
                }
            }

            // Servers that share an endpoint are pinged once. The first server's info stands in
            // for the whole group in the cache lookup.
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
                pingEndpoints(endpointsToPing, isRelayEnabled)
            }
        }
    }

    internal fun applyPingToAddresses(addresses: Collection<String>, ping: Long?) {
        if (addresses.isEmpty()) return
        // Set lookup keeps matching linear in the number of servers.
        val addressSet = addresses.toHashSet()
        val current = _availableServers.value
        var hasChanges = false
        val updated = current.map { server ->
            if (server.info.address !in addressSet) return@map server
            hasChanges = true
            when {
                ping != null -> server.copy(rawPing = ping, status = ServerReachabilityStatus.ONLINE, hasPingResult = true)
                // A failed ping marks a server OFFLINE only if it has no earlier result. A
                // previous successful ping is kept.
                !server.hasPingResult -> server.copy(rawPing = null, status = ServerReachabilityStatus.OFFLINE, hasPingResult = true)
                else -> server
            }
        }
        if (hasChanges) {
            _availableServers.value = updated
        }
    }

    internal suspend fun measurePing(host: String, port: Int, selectorManager: SelectorManager): Long? {
        // The socket probe blocks, so it runs on the IO dispatcher rather than the caller's.
        return withContext(Dispatchers.IO) { probePing(selectorManager, host, port) }
    }
}
