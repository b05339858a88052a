/*
 * Passes the token straight to the client's server catalog request and returns that response.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.CatalogResponse

private suspend fun fetchCatalogWithToken(
    client: ControlPlaneClient,
    inputToken: String,
): CatalogResponse = client.fetchServerCatalog(inputToken)
