/*
 * Bundles three hex strings into one immutable value with generated equality.
 */
package world.invibe.ximera.shared.crypto

data class CryptoRegistrationKeys(
    val keyLenHex: String,
    val keyDataHex: String,
    val keyPadHex: String,
)
