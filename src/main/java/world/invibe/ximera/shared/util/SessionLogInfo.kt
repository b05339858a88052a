package world.invibe.ximera.shared.util

/**
 * Cross-platform session log file metadata
 */
data class SessionLogInfo(
    val fileName: String,
    val displayName: String,
    val timestampMillis: Long,
    val fileSizeBytes: Long,
    val lineCount: Int
)
