/*
 * Sets up Firebase messaging once per process from fixed configuration values and stores the
 * current push token. maybeInit initializes the default FirebaseApp only when none exists, then
 * asks FirebaseMessaging for the token and saves it under the "fcm" tag.
 */
package world.invibe.ximera

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

import world.invibe.ximera.shared.inbox.PushTokenStore

object InboxFirebase {
    fun maybeInit(context: Context) {
        // Initialization is skipped entirely if any of the four configuration strings is blank.
        if ("YOUR_FCM_APP_ID".isBlank() ||
            "YOUR_FCM_API_KEY".isBlank() ||
            "YOUR_FCM_PROJECT_ID".isBlank() ||
            "YOUR_FCM_SENDER_ID".isBlank()
        ) return
        val appContext = context.applicationContext
        // Guarding on existing apps lets maybeInit be called repeatedly without initializing
        // Firebase twice.
        if (FirebaseApp.getApps(appContext).isEmpty()) {
            FirebaseApp.initializeApp(
                appContext,
                FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FCM_APP_ID")
                    .setApiKey("YOUR_FCM_API_KEY")
                    .setProjectId("YOUR_FCM_PROJECT_ID")
                    .setGcmSenderId("YOUR_FCM_SENDER_ID")
                    .build(),
            )
        }
        // The token is fetched on every call; blank tokens are not stored.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token.isNotBlank()) PushTokenStore.set(token, "fcm")
        }
    }
}
