/*
 * Holds a server's country code and name, both required non-null strings.
 */
package world.invibe.ximera.shared.net

data class ServerGeoInfo(val countryCode: String, val countryName: String)
