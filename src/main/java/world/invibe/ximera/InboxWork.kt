/*
 * Schedules recurring background inbox polling. enqueue first makes sure WorkManager is
 * initialised, then registers one unique periodic request for InboxPollWorker that runs only while
 * a network connection is available. Calling it again is harmless, because the unique name and the
 * KEEP policy leave an existing schedule in place.
 */
package world.invibe.ximera

import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Background inbox polling: a periodic [InboxPollWorker] through WorkManager. */
object InboxWork {
    /**
     * Changing this name would leave any poll registered under the old name running next to a new
     * one.
     */
    private const val UNIQUE_NAME = "ximera_inbox_poll"

    fun enqueue(context: Context) {
        // The application context is used for both initialisation and getInstance, so WorkManager
        // never holds an Activity.
        val appContext = context.applicationContext
        // No manifest merger brings WorkManager's startup provider, so it is initialised here once.
        if (!WorkManager.isInitialized()) {
            try {
                WorkManager.initialize(appContext, Configuration.Builder().build())
            } catch (_: IllegalStateException) {
                // Initialised concurrently.
            }
        }
        // 15 minutes is WorkManager's shortest period; KEEP leaves an already scheduled poll alone.
        val request = PeriodicWorkRequestBuilder<InboxPollWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(appContext)
            .enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
