/*
 * Keeps an in-memory log of connection events and mirrors it to one file per session through the
 * platform's LogStorage. Calling beginSession resets the elapsed-time clock and the entry list,
 * creates a timestamped file and writes a header to it. After that, every i, w and e call appends
 * the same line to that file. Before the first beginSession, lines go only to memory and standard
 * output. The list of saved session files is reloaded after each create, delete or clear.
 */
package world.invibe.ximera.shared.viewmodel

import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import world.invibe.ximera.appVersionLabel
import world.invibe.ximera.nowMillis
import world.invibe.ximera.platform
import world.invibe.ximera.shared.util.LogStorage
import world.invibe.ximera.shared.util.SessionLogInfo
import world.invibe.ximera.shared.util.getLogStorage

object ConnectionLog {
    /**
     * Oldest lines are dropped once more than this many are held, so the 501st append discards the
     * first.
     */
    private const val MAX_ENTRIES = 500
    private val _entries = MutableStateFlow<List<String>>(emptyList())
    val entries: StateFlow<List<String>> = _entries.asStateFlow()

    /**
     * Elapsed times in entries are measured from this mark; beginSession resets it.
     */
    private var sessionMark = TimeSource.Monotonic.markNow()
    private val logStorage: LogStorage by lazy { getLogStorage() }
    /**
     * Stays null until beginSession runs, so append writes nothing to disk before that.
     */
    var currentSessionFileName: String? = null
        private set

    private val _savedSessions = MutableStateFlow<List<SessionLogInfo>>(emptyList())
    val savedSessions: StateFlow<List<SessionLogInfo>> = _savedSessions.asStateFlow()

    init {
        refreshSavedSessions()
    }

    /**
     * Any exception from storage is swallowed and the previous list is kept; failures in the other
     * storage calls reach the caller.
     */
    fun refreshSavedSessions() {
        try {
            _savedSessions.value = logStorage.listSessionLogs()
        } catch (_: Exception) { }
    }

    fun beginSession(customSessionId: String? = null) {
        sessionMark = TimeSource.Monotonic.markNow()
        _entries.value = emptyList()
        val now = nowMillis.let { kotlin.time.Instant.fromEpochMilliseconds(it) }
        val local = now.toLocalDateTime(TimeZone.currentSystemDefault())
        val year = local.year
        val month = local.monthNumber.toString().padStart(2, '0')
        val day = local.dayOfMonth.toString().padStart(2, '0')
        val hour = local.hour.toString().padStart(2, '0')
        val minute = local.minute.toString().padStart(2, '0')
        val second = local.second.toString().padStart(2, '0')
        // At 09:05:03 local time with customSessionId "abcdef123456", the name ends
        // "_09-05-03_abcdef12.log", since only the first eight characters of the id are used.
        val fileName = "session_${year}-${month}-${day}_${hour}-${minute}-${second}${if (customSessionId != null) "_${customSessionId.take(8)}" else ""}.log"
        currentSessionFileName = fileName

        val header = buildString {
            appendLine("=== Ximera Connection Session ===")
            appendLine("Date: $year-$month-$day $hour:$minute:$second")
            appendLine("Platform: ${platform.name}")
            appendLine("App Version: $appVersionLabel")
            appendLine("HWID: ${platform.hwid}")
            if (customSessionId != null) appendLine("SessionId: $customSessionId")
            appendLine("====================================")
        }
        // The header is saved before currentSessionFileName is used by append, so it starts the
        // file.
        logStorage.saveSessionLog(fileName, header)
        refreshSavedSessions()
    }

    fun clear() {
        _entries.value = emptyList()
    }

    fun readSessionLog(fileName: String): String = logStorage.readSessionLog(fileName)

    fun openLogsFolder(): Boolean = logStorage.openLogsFolder()

    fun getLogsDirectory(): String = logStorage.getLogsDirectory()

    fun deleteSessionLog(fileName: String) {
        logStorage.deleteSessionLog(fileName)
        refreshSavedSessions()
    }

    fun clearAllLogs() {
        logStorage.clearAllLogs()
        refreshSavedSessions()
    }

    fun i(message: String) = append('I', message)
    fun w(message: String) = append('W', message)
    fun e(message: String) = append('E', message)

    private fun append(level: Char, message: String) {
        val elapsed = sessionMark.elapsedNow().inWholeMilliseconds
        val entry = "+${elapsed}ms [$level] $message"
        // An entry written 1534 ms after the mark reads "+1534ms [W] message".
        _entries.value = (_entries.value + entry).takeLast(MAX_ENTRIES)
        println("[ConnLog] $entry")
        currentSessionFileName?.let { logStorage.appendSessionLog(it, entry) }
    }
}
