/*
 * Hands the access string and id list to the client's markInboxRead unchanged.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient

private suspend fun markInboxRead(
    client: ControlPlaneClient,
    access: String,
    ids: List<Long>,
) {
    client.markInboxRead(access, ids)
}
