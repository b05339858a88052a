/*
 * Seed data for servers and control planes. The control-plane list is only a view of Config's
 * property-driven list, and both server collections are empty here.
 */
package world.invibe.ximera.shared

import world.invibe.ximera.shared.protocol.ServerInfo

/** Seeds baked into the build: control planes, per-server control planes and embedded servers. */
object DeployServersGenerated {
    /**
     * A getter, so every read follows the current Config.CONTROL_PLANE_URLS.
     */
    val controlPlaneUrls: List<String> get() = Config.CONTROL_PLANE_URLS

    /** Data-plane address → its control-plane URL. */
    val serverControlPlaneUrls: Map<String, String> = emptyMap()

    /** Servers offered before the first catalog arrives. */
    val servers: List<ServerInfo> = emptyList()
}
