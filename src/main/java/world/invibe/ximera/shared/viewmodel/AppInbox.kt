/*
 * Holds the inbox list, unread count and current banner as state flows, refreshed by server polls
 * through applyPoll. Settings keep two ids across restarts: the last dismissed banner and the
 * highest id already alerted as a system notification. Each poll drives both the banner choice and
 * OS notifications, while local read marks recount unread items and may dismiss the banner.
 */
package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import world.invibe.ximera.shared.inbox.AppForeground
import world.invibe.ximera.shared.inbox.inboxItemsToAlert
import world.invibe.ximera.shared.inbox.showInboxSystemNotification
import world.invibe.ximera.shared.protocol.InboxNotification
import world.invibe.ximera.shared.util.SettingsManager
import world.invibe.ximera.shared.util.getSettingsManager

/**
 * Shared inbox state: remote server inbox, banner, system notifications, unread count.
 */
object AppInbox {
    private val settings: SettingsManager = getSettingsManager()
    private const val BANNER_KEY = "inbox_last_banner_id"

    private val _items = MutableStateFlow<List<InboxNotification>>(emptyList())
    val items: StateFlow<List<InboxNotification>> = _items.asStateFlow()

    private val _unread = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unread.asStateFlow()

    private val _banner = MutableStateFlow<InboxNotification?>(null)
    val banner: StateFlow<InboxNotification?> = _banner.asStateFlow()

    /**
     * The banner is the first unread item, raised only if it was absent from the previous list and
     * is not the last dismissed id. With previous ids {1, 2}, a poll of [3 unread, 2] and
     * dismissed id 3, the banner is left as it was.
     */
    fun applyPoll(notifications: List<InboxNotification>, unread: Int) {
        val previousIds = _items.value.map { it.id }.toSet()
        _items.value = notifications
        // The larger of the server count and the local unread count wins, so a server count of 0
        // with two unread items gives 2.
        _unread.value = maxOf(unread, notifications.count { !it.read })
        val fresh = notifications.firstOrNull { !it.read }
        val lastSeen = settings.getString(BANNER_KEY, "")
        if (fresh != null && fresh.id !in previousIds) {
            if (fresh.id.toString() != lastSeen) {
                _banner.value = fresh
            }
        }
        emitSystemNotifications(notifications)
    }

    /** Records the highest inbox id already alerted as a system notification. */
    fun rememberSystemShown(id: Long) {
        // Non-positive ids never move the watermark, and it only rises; a missing or unparsable
        // stored value counts as 0.
        if (id <= 0L) return
        val prev = settings.getString("inbox_last_system_id", "").toLongOrNull() ?: 0L
        if (id > prev) settings.setString("inbox_last_system_id", id.toString())
    }

    /** Whether an inbox id should produce an OS notification (id-based). */
    fun shouldAlertSystem(id: Long): Boolean {
        // Non-positive ids always return true; otherwise only ids above the stored watermark
        // qualify.
        if (id <= 0L) return true
        return id > (settings.getString("inbox_last_system_id", "").toLongOrNull() ?: 0L)
    }

    private fun emitSystemNotifications(notifications: List<InboxNotification>) {
        val lastId = settings.getString("inbox_last_system_id", "").toLongOrNull() ?: 0L
        val toAlert = inboxItemsToAlert(lastId, notifications)
        if (toAlert.isEmpty()) return
        val newestId = toAlert.maxOf { it.id }
        // At most five alerts are shown, and only while the app is not in the foreground.
        if (!AppForeground.active) {
            toAlert.take(5).forEach { item ->
                showInboxSystemNotification(item.title, item.body, item.id)
            }
        }
        // Advance the watermark whether or not anything was shown (foreground included).
        rememberSystemShown(newestId)
    }

    fun dismissBanner() {
        val current = _banner.value
        if (current != null) {
            settings.setString(BANNER_KEY, current.id.toString())
        }
        _banner.value = null
    }

    fun markReadLocal(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        val set = ids.toSet()
        _items.value = _items.value.map { if (it.id in set) it.copy(read = true) else it }
        _unread.value = _items.value.count { !it.read }
        // Dismissing persists the banner id, so a later poll will not raise that item as a banner
        // again.
        _banner.value?.let { if (it.id in set) dismissBanner() }
    }

    /**
     * Only in-memory state is reset; the persisted banner id and system watermark remain.
     */
    fun clear() {
        _items.value = emptyList()
        _unread.value = 0
        _banner.value = null
    }
}
