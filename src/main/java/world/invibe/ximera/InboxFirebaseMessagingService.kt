/*
 * Receives Firebase push tokens and messages and turns messages into inbox system notifications. A
 * new token is stored under the "fcm" tag. For a message, the title and body come from the
 * notification payload or else the data map, a positive notificationId is checked with AppInbox to
 * avoid alerting twice, and the notification is shown only while the app is in the background.
 */
package world.invibe.ximera

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import world.invibe.ximera.shared.inbox.AppForeground
import world.invibe.ximera.shared.inbox.PushTokenStore
import world.invibe.ximera.shared.inbox.showInboxSystemNotification
import world.invibe.ximera.shared.util.AndroidSettings
import world.invibe.ximera.shared.viewmodel.AppInbox

class InboxFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // The application context is set first because the inbox stores used below may read it.
        AndroidSettings.setAppContext(applicationContext)
        if (token.isNotBlank()) PushTokenStore.set(token, "fcm")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        AndroidSettings.setAppContext(applicationContext)
        // A message missing either a title or a body is ignored.
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body = message.notification?.body ?: message.data["body"] ?: return
        // A missing or non-numeric id becomes 0, which skips the duplicate check below.
        val notificationId = message.data["notificationId"]?.toLongOrNull() ?: 0L
        if (notificationId > 0 && !AppInbox.shouldAlertSystem(notificationId)) return
        // The id is recorded before the foreground check, so it is remembered even when no
        // notification is shown.
        AppInbox.rememberSystemShown(notificationId)
        // System notification only while the app is not in the foreground.
        if (AppForeground.active) return
        showInboxSystemNotification(title, body, notificationId)
    }
}
