/*
 * Pairs a pattern string with a rule type string for serialization.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding requires each one to be present.
 */
@Serializable
data class RoutingRule(
    val pattern: String,
    val ruleType: String
)
