/*
 * Posts one high-priority Android notification for an inbox message; tapping it opens the app's
 * launcher activity. The channel is registered before each post on Android O and later.
 */
package world.invibe.ximera.shared.inbox

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import world.invibe.ximera.shared.util.AndroidSettings

private const val CHANNEL_ID = "ximera_inbox"
private const val CHANNEL_NAME = "Inbox"
private const val ID_BASE = 41000

/** Post one Android notification for a System-delivery inbox message. */
fun showInboxSystemNotification(title: String, body: String, notificationId: Long) {
    // Without an app context nothing is posted and no error is raised.
    val ctx = AndroidSettings.appContext ?: return
    val manager = NotificationManagerCompat.from(ctx)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "Messages from Ximera" },
        )
    }

    // If the package has no launch intent, an explicit intent for MainActivity is used instead.
    val openApp = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        ?: Intent().setClassName(ctx.packageName, "world.invibe.ximera.MainActivity")
    openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // The request code is the id modulo 10000, so id 12345 gives 2345. Ids that share a request
    // code reuse one PendingIntent, and FLAG_UPDATE_CURRENT updates it.
    val pending = PendingIntent.getActivity(
        ctx,
        (notificationId % 10000).toInt(),
        openApp,
        piFlags,
    )

    // The id 12345 gives suffix 3345 and notification id 44345. A zero remainder becomes 1, so the
    // id 9000 gives 41001.
    val idSuffix = (notificationId % 9000).toInt().let { if (it == 0) 1 else it }
    val nid = ID_BASE + idSuffix
    val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title.ifBlank { "Ximera" })
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setContentIntent(pending)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .build()
    try {
        // Ids whose suffixes match replace each other's notification.
        manager.notify(nid, notification)
    } catch (_: SecurityException) {
        // POST_NOTIFICATIONS denied or missing — skip
    }
}
