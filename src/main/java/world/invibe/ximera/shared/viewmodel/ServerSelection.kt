/*
 * Decides whether switching servers should restart a live or pending VPN connection.
 */
package world.invibe.ximera.shared.viewmodel

internal fun shouldReconnectOnServerChange(
    previousAddress: String?,
    nextAddress: String,
    status: VpnStatus,
): Boolean {
    if (status != VpnStatus.CONNECTED && status != VpnStatus.CONNECTING) return false
    // A null or blank previous address never equals the non-null next one, so it always
    // reconnects; "a" to "a" does not.
    return previousAddress?.takeIf { it.isNotBlank() } != nextAddress
}
