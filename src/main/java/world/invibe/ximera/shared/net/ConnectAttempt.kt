package world.invibe.ximera.shared.net

import world.invibe.ximera.shared.protocol.ServerInfo

// ── Multi-Server Connect ─────────────────────────────────────────────────────

data class ConnectAttempt(
    val server: ServerInfo,
    val useStealth: Boolean,
    val description: String,
)
