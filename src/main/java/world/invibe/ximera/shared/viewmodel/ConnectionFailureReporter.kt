package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import world.invibe.ximera.appVersionLabel
import world.invibe.ximera.controlPlaneUrls
import world.invibe.ximera.nowMillis
import world.invibe.ximera.platform
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.FeedbackRequest
import world.invibe.ximera.shared.util.settingsManager
import java.util.concurrent.CancellationException

/**
 * Background reporter that automatically sends a bug report when a VPN
 * connection fails.
 *
 * Whether a status change is captured and whether a report is actually sent
 * is decided by [ConnectionFailureReportPolicy], based on
 * [VpnStateHolder.autoSendCrashReports] and the persisted time of the last
 * successful send. Reports go through [ControlPlaneClient].
 */
object ConnectionFailureReporter {

    /**
     * SupervisorJob keeps one failing child from cancelling the scope and the collector with it.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /** Serializes start() so only one collector gets attached. */
    private val startMutex = Mutex()

    /** Serializes report delivery. */
    private val sendMutex = Mutex()

    private var collectorJob: Job? = null
    private var captureJob: Job? = null

    /** Settings key holding the time of the last successful send. */
    private const val LAST_SENT_KEY = "auto_crash_report_last_sent_ms"

    /** Attaches the status listener; does nothing while it is still active. */
    fun start() {
        // Returns at once; the collector is attached asynchronously.
        scope.launch {
            startMutex.withLock {
                if (collectorJob?.isActive == true) return@withLock
                // Launched in the scope rather than under the lock, so the collector outlives the
                // withLock block.
                collectorJob = scope.launch {
                    // Seeded with the current status so the first collected value already has a
                    // predecessor to compare against.
                    var previous = VpnStateHolder.status.value
                    VpnStateHolder.status.collect { current ->
                        onStatus(previous, current)
                        previous = current
                    }
                }
            }
        }
    }

    private fun onStatus(previous: VpnStatus, current: VpnStatus) {
        val kicked = VpnStateHolder.sessionKickCode.value == "connection_limit"
        if (!ConnectionFailureReportPolicy.shouldCapture(
                enabled = VpnStateHolder.autoSendCrashReports.value,
                previous = previous,
                current = current,
                sessionKick = kicked,
            )
        ) return

        // Snapshot the failure context at trigger time for the delayed send.
        val failureSession = ConnectionLog.currentSessionFileName
        val reason = VpnStateHolder.disconnectReason.value
        // A blank address is reported as null.
        val server = VpnStateHolder.lastServerAddress.value.ifBlank { null }

        // A newer failure restarts the 2500ms window; only the latest capture sends. Once a
        // capture has passed its delay, this cancel no longer stops its send.
        captureJob?.cancel()
        captureJob = scope.launch {
            ConnectionLog.i("Auto crash report: capturing logs for 2500ms")
            delay(ConnectionFailureReportPolicy.POST_FAILURE_CAPTURE_MS)
            // Once capturing is over, the send finishes even if this job gets cancelled.
            withContext(NonCancellable) { sendReport(previous, failureSession, reason, server) }
        }
    }

    private suspend fun sendReport(
        previous: VpnStatus,
        failureSession: String?,
        reason: String?,
        server: String?,
    ) {
        sendMutex.withLock {
            val enabled = VpnStateHolder.autoSendCrashReports.value
            // A missing or unparsable stored time reads as 0, so the cooldown counts as long
            // expired.
            val lastSentAt = settingsManager.getString(LAST_SENT_KEY, "0").toLongOrNull() ?: 0L

            // Built before the send decision, which takes the assembled logs into account.
            val body = ConnectionFailureReportPolicy.assembleLogs(
                failureSessionFileName = failureSession,
                currentSessionFileName = ConnectionLog.currentSessionFileName,
                readSession = { ConnectionLog.readSessionLog(it) },
                liveLogs = ConnectionLog.entries.value.joinToString("\n"),
            )

            // Read once, after the logs are assembled. The same value is checked against the
            // cooldown and stored on success.
            val now = nowMillis
            // Checks the setting, the cooldown since the last send and the logs.
            if (!ConnectionFailureReportPolicy.shouldSend(
                    enabled = enabled,
                    lastSentAtMs = lastSentAt,
                    nowMs = now,
                    logs = body,
                )
            ) return

            try {
                val request = FeedbackRequest(
                    ConnectionFailureReportPolicy.buildDescription(previous, reason, server),
                    null,
                    body,
                    platform.name,
                    appVersionLabel,
                    platform.hwid,
                    VpnStateHolder.savedToken.value.ifBlank { null },
                    failureSession ?: ConnectionLog.currentSessionFileName,
                )
                val response = ControlPlaneClient(controlPlaneUrls).sendFeedback(request)
                // Reached only when sendFeedback returns, so a throwing send leaves the cooldown
                // untouched.
                settingsManager.setString(LAST_SENT_KEY, now.toString())
                ConnectionLog.i("Auto crash report sent (reportId=${response.reportId ?: "ok"})")
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not logged as a failed send.
                throw e
            } catch (e: Exception) {
                // The last-sent time is only updated after a successful send.
                ConnectionLog.w("Auto crash report failed: ${e.message}")
            }
        }
    }
}
