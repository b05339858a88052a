package world.invibe.ximera.shared.net

import world.invibe.ximera.getNowMillis
import world.invibe.ximera.shared.util.SettingsManager
import world.invibe.ximera.shared.util.getSettingsManager

/**
 * Caches the last `/check` result for the stored token so cold start can skip the login screen and
 * offline startup can still restore a session. Stored as a single pipe-delimited string in
 * [SettingsManager].
 */
class TokenCheckCache(
    private val settings: SettingsManager,
    private val nowMs: () -> Long = { getNowMillis() },
) {
    // Only one entry is stored, so a different token yields null rather than another token's
    // result.
    fun get(token: String): TokenCheckEntry? {
        if (token.isEmpty()) return null
        val entry = parse(settings.getString(SETTINGS_KEY, "")) ?: return null
        if (entry.token != token) return null
        return entry
    }

    fun put(token: String, valid: Boolean) {
        // An empty token clears the entry, since parse would reject a stored empty token anyway.
        if (token.isEmpty()) {
            clear()
            return
        }
        settings.setString(
            SETTINGS_KEY,
            serialize(
                TokenCheckEntry(
                    token = token,
                    valid = valid,
                    checkedAtMs = nowMs(),
                )
            ),
        )
    }

    fun clear() {
        settings.setString(SETTINGS_KEY, "")
    }

    companion object {
        const val SETTINGS_KEY = "token_check_v1"

        /**
         * One process-wide instance, created on first use.
         */
        val shared: TokenCheckCache by lazy { TokenCheckCache(getSettingsManager()) }

        /**
         * `isValid|checkedAtMs|token` — token is last so a `|` in the token still parses
         * (split limit keeps the tail intact).
         */
        fun serialize(entry: TokenCheckEntry): String {
            val flag = if (entry.valid) "1" else "0"
            return "$flag|${entry.checkedAtMs}|${entry.token}"
        }

        fun parse(raw: String): TokenCheckEntry? {
            if (raw.isEmpty()) return null
            // With limit 3, "0|42|a|b" parses to token "a|b".
            val parts = raw.split("|", limit = 3)
            // Fewer than two pipes means no usable entry; the caller treats it as no cache.
            if (parts.size != 3) return null

            val valid = when (parts[0]) {
                "1" -> true
                "0" -> false
                else -> return null
            }
            val checkedAt = parts[1].toLongOrNull() ?: return null
            val token = parts[2]
            if (token.isEmpty()) return null

            return TokenCheckEntry(
                token = token,
                valid = valid,
                checkedAtMs = checkedAt,
            )
        }

        /** Cold start: skip login screen only when the cached token still matches the saved credential. */
        fun shouldSkipLoginScreen(token: String, cache: TokenCheckEntry?): Boolean {
            if (token.isEmpty()) return false
            // Unlike shouldRestoreSession, a missing entry keeps the login screen.
            return cache != null && cache.token == token && cache.valid
        }

        /**
         * Whether to restore a session without a successful /check.
         * Cached valid + same token, or no cache snapshot for this token yet.
         */
        fun shouldRestoreSession(token: String, cache: TokenCheckEntry?): Boolean {
            if (token.isEmpty()) return false
            // A cached result for this token decides; no entry, or one for another token, allows
            // restore so offline startup works.
            if (cache != null && cache.token == token) return cache.valid
            return true
        }

        /**
         * Runtime `/check` failure that means the stored credential is unusable: guest session,
         * HTTP 401/403, or a known invalid-token message.
         */
        fun isHardAuthFailure(isGuest: Boolean, httpStatus: Int?, message: String?): Boolean {
            // A guest session counts as a hard failure whatever the status or message.
            if (isGuest) return true
            if (httpStatus == 401 || httpStatus == 403) return true
            val msg = message.orEmpty()
            // Case-insensitive substring match, so surrounding text in the message doesn't matter.
            return msg.contains("Guest tokens cannot authenticate", ignoreCase = true) ||
                msg.contains("Invalid token", ignoreCase = true)
        }
    }
}
