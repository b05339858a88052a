package world.invibe.ximera

/**
 * Heuristics for spotting that an app might enforce a no-VPN policy.
 * Not a full static analysis — it matches byte strings that commonly
 * appear in VPN checks.
 */
object VpnDetection {
    /**
     * Phrases appear in both casings because matching is an exact byte comparison. Every entry is
     * matched as its UTF-8 bytes.
     */
    private val dexNeedles: List<ByteArray> = listOf(
        "TRANSPORT_VPN",
        "TYPE_VPN",
        "NET_CAPABILITY_NOT_VPN",
        "tun0",
        "ppp0",
        "ipsec0",
        "isVpnConnected",
        "isVpnActive",
        "detectVpn",
        "checkVpn",
        "VpnDetector",
        "disable VPN",
        "Disable VPN",
        "turn off VPN",
        "Turn off VPN",
        "VPN detected",
        "VPN is enabled",
        "отключите VPN",
        "Отключите VPN",
        "выключите VPN",
        "Выключите VPN",
        "обнаружен VPN",
    ).map { it.encodeToByteArray() }

    /** Finds VPN-related strings inside a raw Dex payload. */
    fun haystackIndicatesVpnCheck(data: ByteArray): Boolean =
        dexNeedles.any { byteIndexOf(data, it) >= 0 }

    /**
     * Manifest markers that point at the VPN framework classes, both in
     * UTF-8 and UTF-16LE.
     */
    private val manifestNeedles: List<ByteArray> = listOf(
        "android.net.VpnService",
        "android.net.VpnManager",
    ).flatMap { s ->
        listOf(s.encodeToByteArray(), encodeUtf16Le(s))
    }

    /**
     * A hit in either the UTF-8 or the UTF-16LE form of either class name counts.
     */
    fun manifestIndicatesVpnCheck(data: ByteArray): Boolean =
        manifestNeedles.any { needle -> byteIndexOf(data, needle) >= 0 }

    /**
     * Removes from [currentExcluded] the entries that were auto-excluded by a previous scan
     * ([previousAutoDirect], trimmed, blanks ignored), except those listed in [sticky].
     * Returns [currentExcluded] unchanged when there is nothing to remove.
     */
    fun dropScanAutoDirect(
        currentExcluded: List<String>,
        previousAutoDirect: Collection<String>,
        sticky: Collection<String> = emptyList(),
    ): List<String> {
        val stickySet = sticky.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val prev = previousAutoDirect.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        // Sticky entries are never removed, even if a previous scan auto-excluded them. Example:
        // prev {" a ", "b"} with sticky {"b"} removes only "a".
        val toRemove = prev.filter { it !in stickySet }
        if (toRemove.isEmpty()) return currentExcluded
        // Entries of currentExcluded are compared untrimmed, so " a" is not removed by "a".
        return currentExcluded.filter { it !in toRemove }
    }
}
