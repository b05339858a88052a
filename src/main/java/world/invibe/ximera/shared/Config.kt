/*
 * Holds deploy settings, taken from system properties or fixed here, and lookups keyed by server
 * address. The URL lists are re-read and split on every getter access, so a property changed at
 * runtime applies to the next reader. The per-server relay maps are empty, so their lookups give
 * null or empty lists. controlPlaneUrlsForServer puts the server's own control plane, from the
 * shared endpoint directory, ahead of the general list.
 */
package world.invibe.ximera.shared

import world.invibe.ximera.shared.net.EndpointDirectory
import world.invibe.ximera.shared.net.mergeControlPlaneUrls

/**
 * Deploy settings. The control-plane address is kept here only: the system property
 * [CONTROL_PLANE_URLS_PROPERTY] (comma-separated URLs) overrides the loopback default.
 */
object Config {
    const val CONTROL_PLANE_URLS_PROPERTY = "ximera.controlPlaneUrls"

    /** Comma-separated URLs of signed bootstrap manifests, tried before the known control planes. */
    const val BOOTSTRAP_URLS_PROPERTY = "ximera.bootstrapUrls"

    /** Base URL of the speed test's `__down` / `__up` endpoint (no trailing slash). */
    const val SPEED_TEST_URL_PROPERTY = "ximera.speedTestUrl"

    val SPEED_TEST_BASE_URL: String
        get() = (System.getProperty(SPEED_TEST_URL_PROPERTY) ?: "https://speed.cloudflare.com").trimEnd('/')

    private const val DEFAULT_CONTROL_PLANE_URLS = "http://127.0.0.1:8080"

    /** Read on every access, so a changed property applies to the next control-plane call. */
    val CONTROL_PLANE_URLS: List<String>
        get() = splitUrls(System.getProperty(CONTROL_PLANE_URLS_PROPERTY) ?: DEFAULT_CONTROL_PLANE_URLS)

    /**
     * An unset property becomes an empty string, which splitUrls turns into an empty list.
     */
    val BOOTSTRAP_URLS: List<String>
        get() = splitUrls(System.getProperty(BOOTSTRAP_URLS_PROPERTY).orEmpty())

    /** Ed25519 public key (DER SPKI hex) that signs [world.invibe.ximera.shared.net.BootstrapManifest]. */
    const val BOOTSTRAP_PUBLIC_KEY_HEX =
        "302a300506032b657003210008bb477f1bbf42342918efc97012cfb6793679409455736e9f8808d37b0cea45"

    /** Server address → two-letter country code, for hosts whose catalog location is not usable. */
    val SERVER_COUNTRY_OVERRIDES: Map<String, String> = emptyMap()

    /** Server address → signaling relay host, used when the catalog names none. */
    private val SERVER_RELAYS: Map<String, String> = emptyMap()
    private val SERVER_RELAY_TCP_PORTS: Map<String, Int> = emptyMap()
    private val SERVER_EXTRA_RELAYS: Map<String, List<String>> = emptyMap()
    private val RELAY_SNI_DOMAINS: Map<String, List<String>> = emptyMap()

    /**
     * Returns null for every address while SERVER_RELAYS is empty.
     */
    fun relayForServer(address: String): String? = SERVER_RELAYS[address]

    fun relayTcpPortForServer(address: String): Int? = SERVER_RELAY_TCP_PORTS[address]

    fun extraRelaysForServer(address: String): List<String> = SERVER_EXTRA_RELAYS[address].orEmpty()

    fun relaySniDomainsForServer(address: String): List<String> = RELAY_SNI_DOMAINS[address].orEmpty()

    /** The server's own control plane first (learned or baked), then the general list. */
    fun controlPlaneUrlsForServer(address: String): List<String> =
        mergeControlPlaneUrls(
            listOfNotNull(EndpointDirectory.shared.controlPlaneUrlFor(address)),
            world.invibe.ximera.controlPlaneUrls,
        )

    /**
     * Entries are trimmed and blank ones are dropped, e.g. " a, ,b," gives [a, b].
     */
    private fun splitUrls(raw: String): List<String> =
        raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
