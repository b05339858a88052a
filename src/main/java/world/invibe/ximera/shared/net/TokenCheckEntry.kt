package world.invibe.ximera.shared.net

/**
 * checkedAtMs is the cache's nowMs() when put was called.
 */
data class TokenCheckEntry(
    val token: String,
    val valid: Boolean,
    val checkedAtMs: Long,
)
