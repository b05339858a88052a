/*
 * Stateless rules for automatic failure reports: shouldCapture detects a new transition into
 * ERROR, assembleLogs gathers the failing and post-reconnect session logs, clipLogs bounds their
 * size, shouldSend rate-limits, and buildDescription writes the report header. Callers supply the
 * last send time and the current clock.
 */
package world.invibe.ximera.shared.viewmodel

/** Decides when to send an automatic diagnostic ("crash") report after a VPN failure. */
object ConnectionFailureReportPolicy {
    const val POST_FAILURE_CAPTURE_MS = 2500L
    const val MIN_INTERVAL_MS = 10 * 60_000L
    const val MAX_LOG_CHARS = 490_000

    fun shouldCapture(
        enabled: Boolean,
        previous: VpnStatus,
        current: VpnStatus,
        sessionKick: Boolean,
    ): Boolean {
        if (!enabled || sessionKick) return false
        // Only the edge into ERROR counts, so ERROR followed by ERROR captures nothing, and
        // session kicks are excluded.
        return current == VpnStatus.ERROR && previous != VpnStatus.ERROR
    }

    fun shouldSend(
        enabled: Boolean,
        lastSentAtMs: Long,
        nowMs: Long,
        logs: String,
    ): Boolean {
        if (!enabled) return false
        if (logs.isBlank()) return false
        // A lastSentAtMs of 0 means never sent; otherwise a send within ten minutes is refused,
        // for example 300000 ms after the previous one.
        if (lastSentAtMs > 0L && nowMs - lastSentAtMs < MIN_INTERVAL_MS) return false
        return true
    }

    fun clipLogs(logs: String, maxChars: Int = MAX_LOG_CHARS): String =
        if (logs.length <= maxChars) {
            logs
        } else if (maxChars <= "…(truncated)\n".length) {
            logs.takeLast(maxChars)
        } else {
            "…(truncated)\n" + logs.takeLast(maxChars - "…(truncated)\n".length)
        }

    fun assembleLogs(
        failureSessionFileName: String?,
        currentSessionFileName: String?,
        readSession: (String) -> String,
        liveLogs: String,
    ): String {
        val failureLog = failureSessionFileName?.let { readSession(it) }.orEmpty()
        // The current session is read only when it is non-blank and differs from the failing one,
        // so the same log is never included twice.
        val postLog =
            currentSessionFileName
                ?.takeIf { it.isNotBlank() && it != failureSessionFileName }
                ?.let { readSession(it) }
                .orEmpty()
        val combined =
            buildString {
                if (failureLog.isNotBlank()) append(failureLog.trimEnd())
                if (postLog.isNotBlank()) {
                    if (isNotEmpty()) append("\n\n=== After reconnect ===\n")
                    append(postLog.trimEnd())
                }
            }
        // Falls back to liveLogs when neither session file yields any text.
        return clipLogs(combined.ifBlank { liveLogs })
    }

    fun buildDescription(
        previous: VpnStatus,
        reason: String?,
        serverLabel: String?,
    ): String =
        buildString {
            append("[auto-crash] Connection failure (")
            append(previous.name)
            append(" → ERROR)")
            if (!reason.isNullOrBlank()) {
                append("\nReason: ")
                append(reason.take(500))
            }
            if (!serverLabel.isNullOrBlank()) {
                append("\nServer: ")
                append(serverLabel.take(200))
            }
        }
}
