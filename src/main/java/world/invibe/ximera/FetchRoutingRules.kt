package world.invibe.ximera

import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.RoutingRule

/** Fetches routing rules from the control plane. */
internal suspend fun ControlPlaneClient.fetchRoutingRules(token: String): List<RoutingRule> =
    getRoutingRules(token)
