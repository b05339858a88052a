/*
 * Serializable domain entry with TLS 1.3, QUIC and WebRTC support flags; every field is required
 * when decoding.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class WhitelistedSni(val domain: String, val supportsTls13: Boolean, val supportsQuic: Boolean, val supportsWebRtc: Boolean)
