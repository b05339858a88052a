/*
 * Stores, lists, opens and deletes session log files for the LogStorage interface, always inside
 * one logs directory picked the first time it is needed. Session logs are the files whose names
 * start with "session_" and end in ".log"; listing, opening and clearing only look at those files.
 * Most methods catch exceptions and return a neutral value instead of throwing, so callers get an
 * empty string, an empty list or false. Opening the folder tries a chain of intents and stops at
 * the first one that starts. AndroidSettings.appContext should be set before the first call,
 * because the chosen directory is cached.
 */
package world.invibe.ximera.shared.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persists session logs to app-scoped external storage (the "logs" directory),
 * falling back to the internal files directory when external storage is unavailable.
 */
class AndroidLogStorage : LogStorage {
    /**
     * The directory is worked out once, on first access. If appContext is still null then, both
     * context branches give null and the fixed temp path stays in use for the life of this object.
     */
    private val logsDir: File by lazy {
        val context = AndroidSettings.appContext
        val dir = context?.getExternalFilesDir("logs")
            ?: context?.filesDir?.resolve("logs")
            ?: File("/data/local/tmp/ximera-logs")
        // The result of mkdirs is not checked. If it fails, the problem shows up later as an
        // exception that the read and write methods catch.
        if (!dir.exists()) dir.mkdirs()
        dir
    }

    override fun getLogsDirectory(): String = logsDir.absolutePath

    /**
     * The whole file is replaced. fileName is resolved as a child of logsDir.
     */
    override fun saveSessionLog(fileName: String, content: String) {
        try {
            File(logsDir, fileName).writeText(content, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Append mode creates the file if it is missing and adds the line plus a newline. use closes
     * the writer even when a write throws.
     */
    override fun appendSessionLog(fileName: String, line: String) {
        try {
            File(logsDir, fileName).apply {
                FileWriter(this, true).use { it.append(line).append('\n') }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun readSessionLog(fileName: String): String {
        return try {
            val file = File(logsDir, fileName)
            // A missing file gives an empty string, which the caller can tell apart from the
            // "Error reading log" text returned on an exception.
            if (file.exists()) file.readText(Charsets.UTF_8) else ""
        } catch (e: Exception) {
            e.printStackTrace()
            "Error reading log: ${e.message}"
        }
    }

    override fun listSessionLogs(): List<SessionLogInfo> {
        return try {
            (logsDir.listFiles { f ->
                f.isFile && f.name.startsWith("session_") && f.name.endsWith(".log")
            } ?: emptyArray())
                .sortedByDescending { it.lastModified() }
                .map { f ->
                    val modified = f.lastModified()
                    // This reads the whole file to count its lines. A read failure only sets this
                    // entry's count to zero; the entry stays in the list.
                    val lineCount = try {
                        f.bufferedReader().useLines { it.count() }
                    } catch (_: Exception) {
                        0
                    }
                    // displayName has no year, so logs from the same day and minute in different
                    // years get the same label, for example "05.03 14:07".
                    SessionLogInfo(
                        fileName = f.name,
                        displayName = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date(modified)),
                        timestampMillis = modified,
                        fileSizeBytes = f.length(),
                        lineCount = lineCount
                    )
                }
        } catch (e: Exception) {
            // Any failure while listing the directory gives an empty list rather than an
            // exception.
            e.printStackTrace()
            emptyList()
        }
    }

    override fun openLogsFolder(): Boolean {
        // Without a context no intent can be started, so the method reports failure at once.
        val context = AndroidSettings.appContext ?: return false
        if (!logsDir.exists()) logsDir.mkdirs()

        // 1. Try the system Files app with direct folder URI (ACTION_VIEW).
        val externalUri = Uri.parse(
            "content://com.android.externalstorage.documents/document/primary:" +
                    Uri.encode("Android/data/${context.packageName}/files/logs")
        )
        // This URI points at Android/data/<package>/files/logs on primary storage, which only
        // matches logsDir when the external files directory was chosen.
        val folderIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(externalUri, "vnd.android.document/directory")
        }
        // Each step returns as soon as startActivity succeeds, so at most one app is opened.
        if (launch(context, folderIntent)) return true

        // 2. Open the folder via FileProvider with ACTION_VIEW.
        val authority = "${context.packageName}.fileprovider"
        try {
            // getUriForFile throws if logsDir is not covered by the provider's configured paths.
            // The catch lets step 3 still run.
            val folderUri = FileProvider.getUriForFile(context, authority, logsDir)
            val folderViewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(folderUri, "vnd.android.document/directory")
            }
            if (launch(context, folderViewIntent)) return true
        } catch (_: Exception) {
        }

        // 3. Share the latest log file (open in text viewer or share sheet).
        val latest = logsDir.listFiles { f ->
            f.isFile && f.name.startsWith("session_") && f.name.endsWith(".log")
        }?.maxByOrNull { it.lastModified() }

        // Step 3 only runs when at least one session log exists.
        if (latest != null) {
            try {
                val uri = FileProvider.getUriForFile(context, authority, latest)

                val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "text/plain")
                }
                if (launch(context, viewIntent)) return true

                // The share sheet is the last resort, used when no app accepts a text/plain view.
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
                if (launch(context, shareIntent)) return true
            } catch (_: Exception) {
            }
        }
        // false means every attempt either threw or could not start.
        return false
    }

    /**
     * This changes the given intent by adding flags. NEW_TASK is needed when the context is not an
     * Activity, and the read grant lets the target app open content URIs. It returns true only if
     * startActivity did not throw.
     */
    private fun launch(context: Context, intent: Intent): Boolean {
        return try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    override fun deleteSessionLog(fileName: String): Boolean {
        return try {
            val file = File(logsDir, fileName)
            // Returns false both when the file is missing and when the delete fails.
            if (file.exists()) file.delete() else false
        } catch (e: Exception) {
            false
        }
    }

    override fun clearAllLogs() {
        try {
            // Only files matching the session pattern are removed. Other files are left alone, and
            // a failed delete of one file is ignored.
            logsDir.listFiles { f ->
                f.isFile && f.name.startsWith("session_") && f.name.endsWith(".log")
            }?.forEach { it.delete() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
