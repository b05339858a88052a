package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.InboxResponse

/**
 * Delegates directly to getInbox with the same access value.
 */
internal suspend fun ControlPlaneClient.fetchInboxResponse(access: String): InboxResponse = getInbox(access)
