/*
 * Callable action that asks the view model to mark one inbox notice read, sending only that
 * notice's id and skipping notices already read.
 */
package world.invibe.ximera

import world.invibe.ximera.shared.protocol.InboxNotification
import world.invibe.ximera.shared.viewmodel.VpnViewModel

internal class MarkInboxReadAction(
    private val notice: InboxNotification,
    private val viewModel: VpnViewModel,
) : () -> Unit {
    override fun invoke() {
        if (!notice.read) viewModel.markInboxRead(listOf(notice.id))
    }
}
