package world.invibe.ximera.shared.inbox

import world.invibe.ximera.shared.protocol.InboxNotification

/** Settings key for the newest system notification id already alerted. */
const val INBOX_LAST_SYSTEM_ID_KEY = "inbox_last_system_id"

/**
 * Return the unread notifications whose id is greater than [unreadNewerThan].
 * The input order is preserved.
 */
fun inboxItemsToAlert(
    unreadNewerThan: Long,
    notifications: List<InboxNotification>,
): List<InboxNotification> =
    notifications.filter { n -> !n.read && n.id > unreadNewerThan }
