/*
 * Forwards email and password to the client login, returning its string.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient

private suspend fun loginOnClient(
    client: ControlPlaneClient,
    email: String,
    password: String,
): String = client.login(email, password)
