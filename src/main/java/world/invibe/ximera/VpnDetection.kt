package world.invibe.ximera

import java.io.File
import java.util.zip.ZipFile
import kotlinx.serialization.Serializable
import world.invibe.ximera.shared.util.AndroidSettings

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

/** One app's last scan verdict, reused while the app's APK is unchanged (same lastUpdateTime). */
@Serializable
data class VpnAwareCacheEntry(
    val lastUpdateTime: Long,
    val vpnAware: Boolean,
)

/** Packages found to check for a VPN, and the cache to keep for the next scan. */
data class VpnAwareScanResult(
    val packages: List<String>,
    val cache: Map<String, VpnAwareCacheEntry>,
)

/**
 * Scans the launchable apps' APKs with [VpnDetection]: the binary manifest and every classes*.dex.
 * Apps whose lastUpdateTime matches [cache] keep their cached verdict; an unreadable APK counts as
 * not VPN-aware.
 */
fun scanVpnAwarePackages(cache: Map<String, VpnAwareCacheEntry>): VpnAwareScanResult {
    val pm = AndroidSettings.appContext?.packageManager ?: return VpnAwareScanResult(emptyList(), cache)
    val next = mutableMapOf<String, VpnAwareCacheEntry>()
    for (app in listInstalledApps()) {
        val info = runCatching { pm.getPackageInfo(app.packageName, 0) }.getOrNull() ?: continue
        val updated = info.lastUpdateTime
        next[app.packageName] = cache[app.packageName]?.takeIf { it.lastUpdateTime == updated }
            ?: VpnAwareCacheEntry(updated, apkIndicatesVpnCheck(info.applicationInfo?.sourceDir))
    }
    return VpnAwareScanResult(next.filterValues { it.vpnAware }.keys.sorted(), next)
}

private fun apkIndicatesVpnCheck(path: String?): Boolean {
    if (path == null || !File(path).isFile) return false
    return runCatching {
        ZipFile(path).use { zip ->
            zip.entries().asSequence().any { entry ->
                val name = entry.name
                when {
                    name == "AndroidManifest.xml" ->
                        VpnDetection.manifestIndicatesVpnCheck(zip.getInputStream(entry).use { it.readBytes() })
                    name.startsWith("classes") && name.endsWith(".dex") ->
                        VpnDetection.haystackIndicatesVpnCheck(zip.getInputStream(entry).use { it.readBytes() })
                    else -> false
                }
            }
        }
    }.getOrDefault(false)
}

/** Encodes text as UTF-16LE bytes. */
fun encodeUtf16Le(text: String): ByteArray {
    // Two bytes per Kotlin Char, low byte first, so 'A' (0x41) becomes 41 00.
    val out = ByteArray(text.length * 2)
    var i = 0
    for (c in text) {
        out[i++] = (c.code and 0xff).toByte()
        out[i++] = (c.code shr 8).toByte()
    }
    return out
}

fun byteIndexOf(haystack: ByteArray, needle: ByteArray): Int {
    // An empty needle gives -1, not 0.
    if (needle.isEmpty() || needle.size > haystack.size) return -1
    val first = needle[0]
    // Last possible start index. Example: a 10-byte haystack and a 3-byte needle try starts 0..7.
    val last = haystack.size - needle.size
    outer@ for (i in 0..last) {
        if (haystack[i] != first) continue
        for (j in 1 until needle.size) {
            if (haystack[i + j] != needle[j]) continue@outer
        }
        return i
    }
    return -1
}
