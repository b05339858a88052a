/*
 * A serializable total of bytes recorded under one day key.
 */
package world.invibe.ximera.shared.viewmodel

import kotlinx.serialization.Serializable

@Serializable
data class DailyTrafficBucket(
    val day: String,
    val bytes: Long,
)
