/*
 * Runs one inbox poll as a WorkManager job. An exception from InboxPoller.pollOnce asks
 * WorkManager to retry later, while normal completion reports success.
 */
package world.invibe.ximera

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import world.invibe.ximera.shared.inbox.InboxPoller
import world.invibe.ximera.shared.util.AndroidSettings

class InboxPollWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // The context is set before polling so the shared settings are available in the worker's
        // process.
        AndroidSettings.setAppContext(applicationContext)
        return try {
            InboxPoller.pollOnce()
            Result.success()
        } catch (_: Exception) {
            // Any exception, not only network errors, leads to a retry.
            Result.retry()
        }
    }
}
