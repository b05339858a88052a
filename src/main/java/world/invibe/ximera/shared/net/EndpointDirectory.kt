package world.invibe.ximera.shared.net

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import world.invibe.ximera.getNowMillis
import world.invibe.ximera.shared.DeployServersGenerated
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.util.SettingsManager
import world.invibe.ximera.shared.util.getSettingsManager

/**
 * Process-wide store of the current control-plane endpoints and server catalog.
 *
 * Boots from baked-in seeds ([DeployServersGenerated]), then learns fresher
 * truth two ways:
 *  1. from control-plane URLs and servers reported by the control plane
 *     ([absorbFromControlPlane]), and
 *  2. from a signed [BootstrapManifest] ([absorbSignedManifest]).
 *
 * Everything persists to the shared [SettingsManager] so a cold start still
 * knows the best-known endpoints.
 */
class EndpointDirectory(
    private val settings: SettingsManager,
    private val seedUrls: List<String> = DeployServersGenerated.controlPlaneUrls,
    private val seedServerUrls: Map<String, String> = DeployServersGenerated.serverControlPlaneUrls,
) {
    private var memory: EndpointSnapshot? = null
    /**
     * Defaults are encoded so every field is written, and unknown keys are ignored when reading a
     * cache with extra fields.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Best-known snapshot (memory first, then settings). */
    fun snapshot(): EndpointSnapshot {
        memory?.let { return it }
        return load().also { memory = it }
    }

    /** Control-plane URLs in try-order: learned first, baked seeds as fallback. */
    fun urls(): List<String> = mergeControlPlaneUrls(snapshot().controlPlaneUrls, seedUrls)

    /**
     * Resolve the control-plane URL to use for a data-plane [dataPlaneAddress].
     * Resolution order:
     *  1. a learned pairing from the current [snapshot];
     *  2. the baked seed for that exact host.
     * Returns null when the address is blank or unknown to both.
     */
    fun controlPlaneUrlFor(dataPlaneAddress: String): String? {
        val host = dataPlaneAddress.trim().takeIf { it.isNotEmpty() } ?: return null
        val snap = snapshot()
        return snap.serverControlPlaneUrls[host] ?: seedServerUrls[host]
    }

    /** Most recently learned server catalog (data-plane candidates for read ops). */
    fun cachedCatalog(): List<ServerInfo> = snapshot().catalog

    /**
     * Merge in the control plane's own endpoint list and server roster.
     *
     * Control-plane URLs are merged with the known and baked ones. Servers with
     * a `controlPlaneUrl` field (normalized via [normalizeControlPlaneUrl])
     * populate [EndpointSnapshot.serverControlPlaneUrls] so that
     * [controlPlaneUrlFor] can map a data-plane address back to its control
     * plane. Servers without a usable `controlPlaneUrl` keep their already
     * known mapping. Loopback servers are left out of the catalog; an empty
     * result keeps the previous catalog.
     */
    fun absorbFromControlPlane(
        controlPlaneUrls: List<String>,
        servers: List<ServerInfo>,
        nowSeconds: Long = currentUnixSeconds(),
    ) {
        val current = snapshot()
        // The URLs just reported are passed first, ahead of the known and baked lists.
        val urls = mergeControlPlaneUrls(controlPlaneUrls, current.controlPlaneUrls, seedUrls)

        // Merge per-server control-plane mappings: prefer what the server just
        // told us (controlPlaneUrl field), fall back to what we already know.
        val serverCpMap = current.serverControlPlaneUrls.toMutableMap()
        // Baked mappings fill in only hosts with no learned one.
        for ((address, url) in seedServerUrls) serverCpMap.getOrPut(address) { url }
        for (server in servers) {
            val cpRaw = server.controlPlaneUrl
            val normalized = cpRaw?.let { normalizeControlPlaneUrl(it) }
            if (normalized != null) {
                serverCpMap[server.address] = normalized
            } else {
                // Keep any already-known server→CP mapping.
                controlPlaneUrlFor(server.address)?.let { serverCpMap[server.address] = it }
            }
        }

        val nextCatalog = servers.filter { it.address != "127.0.0.1" }
            .takeIf { it.isNotEmpty() } ?: current.catalog
        persist(EndpointSnapshot(ts = nowSeconds, controlPlaneUrls = urls, serverControlPlaneUrls = serverCpMap, catalog = nextCatalog))
    }

    /** Verify and absorb a signed bootstrap manifest. */
    fun absorbSignedManifest(manifest: BootstrapManifest, publicKeySpkiHex: String): Boolean {
        if (!manifest.verify(publicKeySpkiHex)) return false
        val current = snapshot()
        // An older manifest is rejected only when URLs are already known. For example, current ts
        // 1000 and manifest ts 900 is refused, but is accepted if the current URL list is empty.
        if (manifest.ts < current.ts && current.controlPlaneUrls.isNotEmpty()) return false
        val urls = mergeControlPlaneUrls(manifest.controlPlaneUrls, current.controlPlaneUrls, seedUrls)
        // Only URLs and ts change here; the per-server mappings and the catalog are kept from the
        // current snapshot.
        persist(current.copy(ts = manifest.ts, controlPlaneUrls = urls))
        return true
    }

    private fun persist(snapshot: EndpointSnapshot) {
        // Memory is updated before the write, so later reads in this process see the new snapshot
        // without reloading settings.
        memory = snapshot
        settings.setString(SETTINGS_KEY, json.encodeToString(snapshot))
    }

    private fun load(): EndpointSnapshot {
        val raw = settings.getString(SETTINGS_KEY, "")
        // A missing key reads as "", which yields the default snapshot with ts 0.
        if (raw.isEmpty()) return EndpointSnapshot()
        return try {
            json.decodeFromString<EndpointSnapshot>(raw)
        } catch (_: Exception) {
            EndpointSnapshot()  // corrupt cache → start from an empty snapshot
        }
    }

    companion object {
        /**
         * Changing this key leaves the old cache unread, so the next start begins from the seeds
         * alone.
         */
        const val SETTINGS_KEY = "hotswap_endpoints_v1"
        /**
         * Integer division truncates, so 12_999 ms gives 12 s.
         */
        fun currentUnixSeconds(): Long = getNowMillis() / 1000

        /** Process-wide shared instance backed by the platform [SettingsManager]. */
        val shared: EndpointDirectory by lazy { EndpointDirectory(getSettingsManager()) }
    }
}
