package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.time.TimeSource
import world.invibe.ximera.shared.XimeraClient

class VpnViewModel : ViewModel() {
    private var client = XimeraClient()

    // Speed test state
    private val _isSpeedTesting = MutableStateFlow(false)
    private val _speedTestPhase = MutableStateFlow(SpeedTestPhase.IDLE)
    private val _liveSpeedMbps = MutableStateFlow(0.0)
    private val _speedTestResult = MutableStateFlow<SpeedTestResult?>(null)

    // Speed test phases
    enum class SpeedTestPhase { IDLE, PING, DOWNLOAD, UPLOAD, DONE }

    fun runSpeedTest() {
        viewModelScope.launch {
            _isSpeedTesting.value = true
            _speedTestPhase.value = SpeedTestPhase.PING
            _liveSpeedMbps.value = 0.0
            _speedTestResult.value = null

            // A separate client with longer timeouts is built for each run and closed in finally,
            // so the 10 MB and 5 MB transfers do not rely on the settings of the shared client.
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
                    val ping = HttpRequestBuilder().apply {
                        url("https://speed.cloudflare.com/__down?bytes=0")
                        method = HttpMethod.Get
                    }
                    // Each sample times one full request, so on a fresh connection the first
                    // sample may also include connection setup.
                    HttpStatement(ping, speedTestClient).execute()
                    pings.add(t.elapsedNow().inWholeMilliseconds)
                    // small spacing
                    delay(100)
                }
                // The average is truncated to whole milliseconds; samples of 40, 45 and 51 ms give
                // 45.
                val avgPing = pings.average().toLong()
                _speedTestResult.value = SpeedTestResult(pingMs = avgPing)

                // 2) DOWNLOAD
                _speedTestPhase.value = SpeedTestPhase.DOWNLOAD
                val bytesPerTest = 10_000_000 // 10 MB
                val downloadStart = TimeSource.Monotonic.markNow()
                // Live speed is measured between consecutive progress callbacks
                var downloadLastMark = downloadStart
                var downloadLastBytes = 0L
                var downloadLiveMbps = 0.0
                val downloadBuilder = HttpRequestBuilder().apply {
                    url("https://speed.cloudflare.com/__down?bytes=$bytesPerTest")
                    method = HttpMethod.Get
                    onDownload { bytesSentTotal, _ ->
                        val ms = downloadLastMark.elapsedNow().inWholeMilliseconds
                        // Callbacks within the same millisecond are skipped to avoid dividing by
                        // zero. The last mark and byte count stay put, so those bytes count toward
                        // the next interval.
                        if (ms > 0) {
                            downloadLiveMbps = ((bytesSentTotal - downloadLastBytes) * 8.0) / (ms / 1000.0) / 1_000_000.0
                            _liveSpeedMbps.value = downloadLiveMbps
                            downloadLastMark = TimeSource.Monotonic.markNow()
                            downloadLastBytes = bytesSentTotal
                        }
                    }
                }
                val data = HttpStatement(downloadBuilder, speedTestClient).execute().body<ByteArray>()
                val msDown = downloadStart.elapsedNow().inWholeMilliseconds
                // The total is measured over the whole request, including the wait for the
                // response. For example, 10,000,000 bytes in 2000 ms gives 80,000,000 bits / 2 s =
                // 40 Mbps. coerceAtLeast(1) guards against a zero duration.
                val dMbps = (data.size * 8.0) / (msDown.coerceAtLeast(1) / 1000.0) / 1_000_000.0
                _liveSpeedMbps.value = dMbps
                // The fallback keeps the ping value if the result was cleared.
                _speedTestResult.value = _speedTestResult.value?.copy(downloadMbps = dMbps)
                    ?: SpeedTestResult(downloadMbps = dMbps, pingMs = avgPing)

                // 3) UPLOAD
                _speedTestPhase.value = SpeedTestPhase.UPLOAD
                // This clears the final download figure so it is not shown as upload speed before
                // the first upload callback.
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
                    url("https://speed.cloudflare.com/__up")
                    setBody(payload)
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
                // For example, 5,000,000 bytes in 4000 ms gives 10 Mbps.
                val uMbps = (payload.size * 8.0) / (msUp.coerceAtLeast(1) / 1000.0) / 1_000_000.0
                _liveSpeedMbps.value = uMbps
                _speedTestResult.value = _speedTestResult.value?.copy(uploadMbps = uMbps)
                    ?: SpeedTestResult(dMbps, uMbps, avgPing)

                _speedTestPhase.value = SpeedTestPhase.DONE
            } catch (t: Exception) {
                val msg = t.message ?: t::class.simpleName ?: "Speed test failed"
                // Any failure replaces the partial ping and download results with only the error
                // message.
                _speedTestResult.value = SpeedTestResult(null, null, null, msg)
                _speedTestPhase.value = SpeedTestPhase.IDLE
                _liveSpeedMbps.value = 0.0
            } finally {
                speedTestClient.close()
                _isSpeedTesting.value = false
                // Only a completed run keeps DONE; every other exit returns the phase to IDLE.
                if (_speedTestPhase.value != SpeedTestPhase.DONE) {
                    _speedTestPhase.value = SpeedTestPhase.IDLE
                }
            }
        }
    }
}
