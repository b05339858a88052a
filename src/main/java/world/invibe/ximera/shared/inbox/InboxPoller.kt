/*
 * Runs one inbox fetch with the saved token and passes the notifications and unread count to
 * AppInbox.
 */
package world.invibe.ximera.shared.inbox

import world.invibe.ximera.controlPlaneUrls
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.viewmodel.AppInbox
import world.invibe.ximera.shared.viewmodel.VpnStateHolder

object InboxPoller {
    suspend fun pollOnce(
        urls: List<String> = controlPlaneUrls,
    ) {
        // A blank token returns before any network call.
        val token = VpnStateHolder.savedToken.value.ifBlank { return }
        val client = ControlPlaneClient(urls)
        val resp = client.getInbox(token)
        AppInbox.applyPoll(resp.notifications, resp.unread)
    }
}
