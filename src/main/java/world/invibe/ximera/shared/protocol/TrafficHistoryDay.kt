/*
 * Serializable per-day traffic entry; the optional bytes text is decoded through
 * FlexibleLongStringSerializer and is null when absent.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TrafficHistoryDay(val day: String, @Serializable(with = FlexibleLongStringSerializer::class) val bytes: String? = null)
