package world.invibe.ximera.shared.net

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Pure-logic helpers for the stealth-TLS handshake retry rules.
 */
object StealthHandshake {

    /** Max distinct SNIs to try for the same new session. */
    const val MAX_SNI_TRIES = 3

    /**
     * Whether an error means the TCP connection itself is unreachable.
     */
    fun isTcpUnreachable(error: Throwable): Boolean {
        // Walks the whole cause chain, so a wrapped low-level error still counts; a null message
        // matches nothing.
        var current: Throwable? = error
        while (current != null) {
            val msg = current.message ?: ""
            if (msg.contains("TCP connect failed", ignoreCase = true)) return true
            if (msg.contains("Connection timed out", ignoreCase = true)) return true
            if (msg.contains("Connect timed out", ignoreCase = true)) return true
            if (msg.contains("connect timeout", ignoreCase = true)) return true
            if (msg.contains("Network is unreachable", ignoreCase = true)) return true
            if (msg.contains("No route to host", ignoreCase = true)) return true
            if (msg.contains("Connection refused", ignoreCase = true)) return true
            if (msg.contains("ECONNREFUSED", ignoreCase = true)) return true
            current = current.cause
        }
        return false
    }

    /**
     * Whether an error means the TCP connection was established but the
     * ServerHello timed out.
     */
    fun isServerHelloTimeout(error: Throwable): Boolean {
        // Checked first because "Connection timed out" also contains "timeout" and would otherwise
        // count as a ServerHello timeout.
        if (isTcpUnreachable(error)) return false
        var current: Throwable? = error
        while (current != null) {
            if (current is TimeoutCancellationException) return true
            val msg = current.message ?: ""
            if (msg.contains("no response in", ignoreCase = true)) return true
            if (msg.contains("ServerHello read failed", ignoreCase = true)) return true
            // Broad match: any message containing "timeout" anywhere in the chain qualifies, once
            // TCP causes are ruled out.
            if (msg.contains("timeout", ignoreCase = true)) return true
            current = current.cause
        }
        return false
    }

    /** Whether an error means the TLS handshake was rejected or closed by the peer. */
    fun isHandshakeRejected(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            val msg = current.message ?: ""
            if (msg.contains("handshake response record type", ignoreCase = true)) return true
            if (msg.contains("TLS alert", ignoreCase = true)) return true
            if (msg.contains("Channel is already closed", ignoreCase = true)) return true
            if (msg.contains("connection closed before ServerHello", ignoreCase = true)) return true
            if (msg.contains("EOF", ignoreCase = true)) return true
            current = current.cause
        }
        return false
    }

    /**
     * Whether to ship the resumption ticket in a ClientHello: whenever one is available.
     */
    fun sendTicketWithHello(hasTicket: Boolean): Boolean = hasTicket

    /**
     * Runs [block] up to [maxTries] times:
     *  - on [isServerHelloTimeout], records the SNI reported by [sniUsed], calls
     *    [onRetry] with the SNIs tried so far and re-attempts [block];
     *  - any other error, including a cancellation that is not a timeout, is
     *    rethrown immediately.
     */
    suspend fun <T> retryOnServerHelloTimeout(
        maxTries: Int = MAX_SNI_TRIES,
        sniUsed: () -> String?,
        onRetry: (triedSnis: Set<String>) -> Unit = {},
        block: suspend (triedSnis: Set<String>) -> T,
    ): T {
        require(maxTries >= 1)
        val tried = mutableSetOf<String>()
        var lastError: Exception? = null
        for (attempt in 0 until maxTries) {
            try {
                return block(tried)
            } catch (e: Exception) {
                // TimeoutCancellationException is itself a CancellationException, so it is
                // excluded here to stay retryable; other cancellations propagate.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                // TCP connect failures are not ServerHello timeouts; rethrow them at once.
                if (isTcpUnreachable(e)) throw e
                if (!isServerHelloTimeout(e)) throw e
                val sni = sniUsed()
                // A null SNI is not recorded, and a repeated SNI leaves the set unchanged.
                if (sni != null) tried += sni
                lastError = e
                // No onRetry after the final attempt: with maxTries = 3, onRetry runs at most
                // twice before the last timeout is thrown.
                if (attempt == maxTries - 1) break
                // Passes a copy, so later additions to tried do not show up in it.
                onRetry(tried.toSet())
            }
        }
        throw lastError ?: Exception("stealth SNI retries exhausted")
    }
}
