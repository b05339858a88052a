package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VpnViewModel : ViewModel() {

    // ---- VPN State ----

    val status: StateFlow<VpnStatus> = VpnStateHolder.status

    // ---- Speed Test ----

    private val _speedTestResult = MutableStateFlow<SpeedTestResult?>(null)
    private val _speedTestPhase = MutableStateFlow(SpeedTestPhase.IDLE)
    private val _liveSpeedMbps = MutableStateFlow(0.0)

    /**
     * Resets result, phase and live speed together, so collectors never see a leftover phase or
     * speed beside a cleared result.
     */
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

    enum class DiagnosticStatus { PENDING, RUNNING, SUCCESS, ERROR }

    /**
     * Text fields default to empty, so a step can be created from just a name and a status.
     */
    data class DiagnosticStep(
        val name: String,
        val status: DiagnosticStatus,
        val message: String = "",
        val description: String = "",
        val errorHint: String = "",
    )

    enum class SpeedTestPhase { IDLE, PING, DOWNLOAD, UPLOAD, DONE }

    data class SpeedTestResult(
        val downloadMbps: Double? = null,
        val uploadMbps: Double? = null,
        val latencyMs: Long? = null,
        val error: String? = null,
    )

    /**
     * Returns Nothing, so a call can close off an expression branch.
     */
    private fun <T : Throwable> rethrow(throwable: Throwable): Nothing {
        throw throwable
    }
}
