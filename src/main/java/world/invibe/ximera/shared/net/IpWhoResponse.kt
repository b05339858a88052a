/*
 * Holds a decoded geolocation reply; defaults let replies with missing keys still decode.
 */
package world.invibe.ximera.shared.net

import kotlinx.serialization.Serializable

@Serializable
internal data class IpWhoResponse(
    val success: Boolean = false,
    val country: String? = null,
    val country_code: String? = null,
)
