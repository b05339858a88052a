package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import world.invibe.ximera.shared.XimeraClient
import world.invibe.ximera.shared.net.BootstrapChannels
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.ServerInfo

/**
 * Main ViewModel for VPN client operations.
 * Runs the VPN client and exposes state via StateFlow.
 */
class VpnViewModel : ViewModel() {
    // VPN client
    private var client: XimeraClient? = null

    // UI state flows
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)

    // Connection test state
    private val _testLogs = MutableStateFlow<List<String>>(emptyList())
    private val _isTestingConnection = MutableStateFlow(false)

    private fun connect(token: String) {
        viewModelScope.launch {
            VpnStateHolder.updateStatus(VpnStatus.CONNECTING)
            _errorMessage.value = null

            try {
                // The server picked in the UI wins; otherwise the last used address is reused if
                // it is non-blank, else null is passed.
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
                    // Only one retry is made: if the rebuilt client also throws, the outer catch
                    // reports ERROR.
                    BootstrapChannels.refresh()
                    ControlPlaneClient.resetWorkingUrl()
                    build().also { it.start(viewModelScope) }
                }
                VpnStateHolder.updateStatus(VpnStatus.CONNECTED)
            } catch (e: Exception) {
                // Any failure, including the retry's, ends in ERROR with no client kept.
                VpnStateHolder.updateStatus(VpnStatus.ERROR)
                _errorMessage.value = e.message ?: "Connection failed"
                client = null
            }
        }
    }

    private fun disconnect() {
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
                // Publish a fresh snapshot so collectors never hold the list that keeps being
                // appended to.
                _testLogs.value = logs.toList()
            }

            appendLog("Starting connection test to: $targetUrl")

            // A new client per test; each timeout is 5000 ms, so a stalled probe fails within
            // about five seconds.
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
                // A monotonic mark keeps the elapsed time correct even if the wall clock changes
                // mid-request.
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
                // Matches are on the lowercased message and the first branch wins; a null or
                // unmatched message falls to the generic verdict.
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
                // Runs on success and failure alike, so the client is always closed and the
                // testing flag always cleared.
                httpClient.close()
                _isTestingConnection.value = false
            }
        }
    }

}
