package world.invibe.ximera.shared.net

fun normalizeControlPlaneUrl(url: String): String? {
    val trimmed = url.trim().trimEnd('/')
    if (trimmed.isEmpty()) return null
    val lower = trimmed.lowercase()
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) return null
    val afterScheme = trimmed.substringAfter("://")
    if (afterScheme.isEmpty() || afterScheme.startsWith("/")) return null
    return trimmed
}

/**
 * The first occurrence keeps its position, and matching is case-sensitive.
 */
fun mergeControlPlaneUrls(vararg lists: List<String>): List<String> {
    return buildList {
        for (list in lists) {
            for (raw in list) {
                val n = normalizeControlPlaneUrl(raw) ?: continue
                add(n)
            }
        }
    }.toSet().toList()
}
