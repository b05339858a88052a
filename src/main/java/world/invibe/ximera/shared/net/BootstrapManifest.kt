package world.invibe.ximera.shared.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import world.invibe.ximera.shared.crypto.Ed25519Keys
import world.invibe.ximera.shared.crypto.verifyEd25519

// ── Bootstrap manifest ────────────────────────────────────────────────────────
//
// A *signed* control-plane endpoint list.
//
// Canonical signing payload:
//
//     zerox-bootstrap-v1\n<ts>\n<url>\n<url>\n…
//
// where <url> are normalizeControlPlaneUrl'd, de-duplicated, and sorted ascending.
// Ed25519 signature is over those UTF-8 bytes.

@Serializable
data class BootstrapManifest(
    val v: Int,
    val ts: Long,
    val controlPlaneUrls: List<String>,
    val sig: String,
) {
    /** The exact bytes covered by [sig]. */
    fun canonicalPayload(): ByteArray {
        // Normalizing, de-duplicating and sorting lets signer and verifier produce identical bytes
        // whatever the list order. URLs that fail normalization are dropped.
        val urls =
            controlPlaneUrls
                .mapNotNull { normalizeControlPlaneUrl(it) }
                .distinct()
                .sorted()
        // No trailing newline. For example, ts 5 with URLs a and b gives
        // "zerox-bootstrap-v1\n5\na\nb".
        return "zerox-bootstrap-v1\n$ts\n${urls.joinToString("\n")}".encodeToByteArray()
    }

    /**
     * True iff [sig] is a valid signature by [publicKeySpkiHex], structure is sane, and
     * [controlPlaneUrls] has at least one usable URL. Rejects any unsigned/forged manifest.
     */
    fun verify(publicKeySpkiHex: String): Boolean {
        if (v != VERSION) return false
        if (ts <= 0L) return false
        // Cheap structural checks run before any signature work.
        val urls = controlPlaneUrls.mapNotNull { normalizeControlPlaneUrl(it) }
        if (urls.isEmpty()) return false
        // An Ed25519 signature is 64 bytes, which is 128 hex chars.
        if (sig.length < 128) return false
        return try {
            val sigBytes = Ed25519Keys.hexToBytes(sig)
            verifyEd25519(publicKeySpkiHex, canonicalPayload(), sigBytes)
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        const val VERSION = 1

        /**
         * Extra JSON fields are accepted, but they are not covered by the signature.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Parse the published JSON manifest. Caller MUST still call [verify]. */
        fun parseJson(raw: String): BootstrapManifest? =
            try {
                // An empty URL list is treated like a decode failure and yields null.
                json.decodeFromString<BootstrapManifest>(raw).takeIf {
                    it.controlPlaneUrls.isNotEmpty()
                }
            } catch (_: Exception) {
                null
            }

        /**
         * Parse a `zx1|<ts>|<url;url>|<sigHex>` TXT string.
         * The signature is hex chars only, so `|` is a safe delimiter. Caller MUST verify.
         */
        fun parseTxt(raw: String): BootstrapManifest? {
            // Strip escaped quotes, quotes and all whitespace, since TXT segments may be
            // split across quotes.
            val cleaned =
                raw
                    .replace("\\\"", "")
                    .replace("\"", "")
                    .replace(Regex("\\s+"), "")
                    .trim()
            // Structural zx1|...|<128+ hex sig> — hex chars are safe, urls never contain `|`.
            val rx = Regex("""zx1\|(\d+)\|([^|]*)\|([0-9a-fA-F]{128,})""", RegexOption.IGNORE_CASE)
            // find() ignores text around the record, and the first match wins.
            val m = rx.find(cleaned) ?: return null
            val ts = m.groupValues[1].toLongOrNull() ?: return null
            val urls =
                m.groupValues[2]
                    .split(";")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            // Segments like ";;" leave no URLs. Normalization happens later, in verify.
            if (urls.isEmpty()) return null
            val sig = m.groupValues[3].lowercase()
            // TXT records carry no version, so v is always VERSION here.
            return BootstrapManifest(v = VERSION, ts = ts, controlPlaneUrls = urls, sig = sig)
        }
    }
}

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
