/*
 * Pairs an optional ping time in milliseconds with when it was measured.
 */
package world.invibe.ximera.shared.net

data class PingCacheEntry(val pingMs: Long?, val measuredAtMs: Long)
