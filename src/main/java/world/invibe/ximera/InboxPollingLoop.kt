/*
 * Calls InboxPoller.pollOnce every 30 seconds while the scope is active. A failed poll is logged
 * as a warning and the loop keeps going.
 */
package world.invibe.ximera

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import world.invibe.ximera.shared.inbox.InboxPoller

internal suspend fun inboxPollingLoop(scope: CoroutineScope) {
    while (scope.isActive) {
        try {
            InboxPoller.pollOnce()
        } catch (e: Exception) {
            android.util.Log.w("XimeraVpn", "Inbox poll: ${e.message}")
        }
        delay(30_000)
    }
}
