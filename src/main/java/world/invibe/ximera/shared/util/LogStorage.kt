/*
 * Declares a platform store for per-session log files: saving, appending, reading, deleting,
 * listing with metadata, clearing and opening the folder.
 */
package world.invibe.ximera.shared.util

interface LogStorage {
    fun saveSessionLog(fileName: String, content: String)
    fun appendSessionLog(fileName: String, line: String)
    fun readSessionLog(fileName: String): String
    fun deleteSessionLog(fileName: String): Boolean
    fun listSessionLogs(): List<SessionLogInfo>
    fun clearAllLogs()
    fun openLogsFolder(): Boolean

    /** Path of the sessions log directory. */
    fun getLogsDirectory(): String
}
