/*
 * Fetches a signed bootstrap manifest from a list of URLs and hands the first one that parses to
 * EndpointDirectory.shared, which checks the signature and absorbs it. refresh asks the configured
 * bootstrap URLs first. Only when none of them yields an absorbed manifest does it fall back to
 * the control planes already known to the directory or configuration, each at its bootstrap path.
 * All network and parse failures end as log lines and a false result; only cancellation escapes.
 */
package world.invibe.ximera.shared.net

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import world.invibe.ximera.shared.Config
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import kotlin.coroutines.cancellation.CancellationException

/**
 * Channels that publish the signed [BootstrapManifest]: the configured bootstrap URLs
 * ([Config.BOOTSTRAP_URLS]) and every known control plane (`/api/bootstrap`). A manifest that
 * verifies against [Config.BOOTSTRAP_PUBLIC_KEY_HEX] is absorbed into [EndpointDirectory.shared],
 * so the next control-plane call uses its URLs. Failures are logged, never thrown.
 */
object BootstrapChannels {

    /** Bootstrap URLs first, then the known control planes; true when a manifest was absorbed. */
    suspend fun refresh(): Boolean =
        refreshFrom(Config.BOOTSTRAP_URLS) || refreshFromKnownControlPlanes()

    /** Asks each known control plane (learned, per-server and baked) for its manifest. */
    suspend fun refreshFromKnownControlPlanes(): Boolean {
        val dir = EndpointDirectory.shared
        // The order of the merged list decides which control plane is asked first, and refreshFrom
        // stops at the first manifest that is absorbed.
        val known = mergeControlPlaneUrls(
            dir.urls(),
            dir.snapshot().serverControlPlaneUrls.values.toList(),
            Config.CONTROL_PLANE_URLS,
        )
        return refreshFrom(known.map { "$it/api/bootstrap" })
    }

    /**
     * Tries each URL in order and returns true at the first absorbed manifest. URLs that fail to
     * parse, are rejected or fail are logged and skipped, and an empty list or a run of failures
     * gives false.
     */
    private suspend fun refreshFrom(manifestUrls: List<String>): Boolean {
        for (url in manifestUrls) {
            try {
                // JSON parsing is tried first, and the TXT form is used only when that yields
                // null.
                val raw = ControlPlaneClient.http.get(url).bodyAsText()
                // Published either as JSON or as a `zx1|…` TXT string.
                val manifest = BootstrapManifest.parseJson(raw) ?: BootstrapManifest.parseTxt(raw)
                if (manifest == null) {
                    ConnectionLog.w("Bootstrap $url: no manifest")
                } else if (EndpointDirectory.shared.absorbSignedManifest(manifest, Config.BOOTSTRAP_PUBLIC_KEY_HEX)) {
                    ConnectionLog.i("Bootstrap $url: ${manifest.controlPlaneUrls.size} control planes (ts=${manifest.ts})")
                    return true
                } else {
                    ConnectionLog.w("Bootstrap $url: manifest rejected")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch below, so a cancelled refresh
                // stops instead of moving on to the next URL.
                throw e
            } catch (e: Exception) {
                ConnectionLog.w("Bootstrap $url failed: ${e.message}")
            }
        }
        return false
    }
}
