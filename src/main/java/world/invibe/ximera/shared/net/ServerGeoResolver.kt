/*
 * Turns a server address plus an optional label from an API into display text made of a
 * regional-indicator flag and a country name. resolveDisplayLocation tries the label first, then a
 * two-level cache (an in-memory map backed by persisted settings), then the configured per-address
 * overrides, and finally an HTTP geolocation lookup that runs for IPv4 addresses only. If none of
 * these succeeds it returns the raw address. Results from overrides and lookups are written to
 * both cache levels. The other public helpers convert between two-letter codes, flag emoji and
 * free-text country names using the same lookup tables and make no network calls.
 */
package world.invibe.ximera.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpStatement
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import world.invibe.ximera.shared.Config
import world.invibe.ximera.shared.util.getSettingsManager

/**
 * Resolves a raw server address to a display location such as "🇫🇮 Finland".
 */
object ServerGeoResolver {
    /** Base URL of the IP geolocation lookup; runs and tests point it at this machine. */
    var geoLookupBaseUrl = "https://ipwho.is/"
    /**
     * Persists resolved locations under "server_geo_<address>" keys, so lookups survive restarts.
     */
    private val settings = getSettingsManager()
    /**
     * First cache level, checked before settings; getCached fills it from settings on a hit.
     */
    private val memoryCache = mutableMapOf<String, ServerGeoInfo>()
    /**
     * One shared client; the JSON decoder skips fields that IpWhoResponse does not declare.
     */
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(
                Json { ignoreUnknownKeys = true }
            )
        }
        // Each of the three limits is 4000 ms, so a stalled lookup ends in an exception that
        // lookupGeo turns into null.
        install(HttpTimeout) {
            requestTimeoutMillis = 4000
            connectTimeoutMillis = 4000
            socketTimeoutMillis = 4000
        }
    }

    /**
     * Dotted quad with each octet 0 to 255; hostnames and IPv6 addresses do not match.
     */
    private val IPV4_REGEX =
        Regex("^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$")

    /**
     * Both "GB" and "UK" map to "United Kingdom"; because entry order is kept, an exact-name
     * search finds "GB" first.
     */
    private val COUNTRY_NAMES = mapOf(
        "AD" to "Andorra",
        "AE" to "United Arab Emirates",
        "AL" to "Albania",
        "AM" to "Armenia",
        "AR" to "Argentina",
        "AT" to "Austria",
        "AU" to "Australia",
        "AZ" to "Azerbaijan",
        "BA" to "Bosnia and Herzegovina",
        "BE" to "Belgium",
        "BG" to "Bulgaria",
        "BR" to "Brazil",
        "BY" to "Belarus",
        "CA" to "Canada",
        "CH" to "Switzerland",
        "CL" to "Chile",
        "CN" to "China",
        "CO" to "Colombia",
        "CY" to "Cyprus",
        "CZ" to "Czechia",
        "DE" to "Germany",
        "DK" to "Denmark",
        "EE" to "Estonia",
        "EG" to "Egypt",
        "ES" to "Spain",
        "FI" to "Finland",
        "FR" to "France",
        "GB" to "United Kingdom",
        "GE" to "Georgia",
        "GR" to "Greece",
        "HK" to "Hong Kong",
        "HR" to "Croatia",
        "HU" to "Hungary",
        "ID" to "Indonesia",
        "IE" to "Ireland",
        "IL" to "Israel",
        "IN" to "India",
        "IS" to "Iceland",
        "IT" to "Italy",
        "JP" to "Japan",
        "KZ" to "Kazakhstan",
        "KR" to "South Korea",
        "LT" to "Lithuania",
        "LU" to "Luxembourg",
        "LV" to "Latvia",
        "MD" to "Moldova",
        "MX" to "Mexico",
        "MY" to "Malaysia",
        "NL" to "Netherlands",
        "NO" to "Norway",
        "NZ" to "New Zealand",
        "PL" to "Poland",
        "PT" to "Portugal",
        "RO" to "Romania",
        "RS" to "Serbia",
        "RU" to "Russia",
        "SE" to "Sweden",
        "SG" to "Singapore",
        "SI" to "Slovenia",
        "SK" to "Slovakia",
        "TH" to "Thailand",
        "TR" to "Turkey",
        "TW" to "Taiwan",
        "UA" to "Ukraine",
        "UK" to "United Kingdom",
        "US" to "United States",
        "UZ" to "Uzbekistan",
        "VN" to "Vietnam",
        "ZA" to "South Africa"
    )

    /**
     * Keys are lowercase and are compared with lowercased input; values are codes that go through
     * infoFromCode.
     */
    private val COUNTRY_NAME_ALIASES = mapOf(
        "финляндия" to "FI",
        "германия" to "DE",
        "польша" to "PL",
        "нидерланды" to "NL",
        "голландия" to "NL",
        "россия" to "RU",
        "сша" to "US",
        "usa" to "US",
        "uk" to "GB",
        "britain" to "GB",
        "великобритания" to "GB"
    )

    /**
     * Cached entries are checked before overrides, so once an address is cached a later override
     * for it is not consulted.
     */
    suspend fun resolveDisplayLocation(address: String, apiHint: String): String {
        val fromHint = normalizeApiHint(apiHint, address)
        if (fromHint != null) {
            return fromHint
        }

        getCached(address)?.let { return formatDisplay(it) }

        Config.SERVER_COUNTRY_OVERRIDES[address]?.let { code ->
            return formatDisplay(infoFromCode(code) ?: ServerGeoInfo(code.uppercase(), code.uppercase()))
                .also { cache(address, infoFromCode(code) ?: ServerGeoInfo(code.uppercase(), code.uppercase())) }
        }

        // Lookups are only attempted for IPv4, so a hostname comes back unchanged and is never
        // cached.
        if (!isIpv4Address(address)) {
            return address
        }

        val resolved = lookupGeo(address)
        if (resolved != null) {
            cache(address, resolved)
            return formatDisplay(resolved)
        }

        // Failed lookups fall back to the raw address.
        return address
    }

    fun formatDisplay(info: ServerGeoInfo): String {
        val flag = countryCodeToFlag(info.countryCode)
        return if (flag.isEmpty()) info.countryName else "$flag ${info.countryName}"
    }

    /**
     * Null means the hint carries no location and the caller continues with the cache and lookup;
     * a non-null result is final display text.
     */
    private fun normalizeApiHint(hint: String, address: String): String? {
        val trimmed = hint.trim()
        if (trimmed.isEmpty() || trimmed.equals("Unknown", ignoreCase = true)) {
            return null
        }

        if (trimmed.equals(address, ignoreCase = true)) {
            return null
        }

        if (IPV4_REGEX.matches(trimmed)) {
            return null
        }

        // Hint is a bare two-letter country code
        val bareCode = trimmed.uppercase().takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } }
        if (bareCode != null) {
            return infoFromCode(bareCode)?.let { formatDisplay(it) }
        }

        // Only two-letter codes pass infoFromCode, so one- or three-character hints such as "FIN"
        // yield null here.
        if (trimmed.length <= 3 && trimmed.all { it.isUpperCase() || it.isDigit() }) {
            return infoFromCode(trimmed)?.let { formatDisplay(it) }
        }

        // Keeps the hint's own wording and only prefixes the flag, for example "Helsinki, Finland"
        // gains the FI flag in front.
        infoFromLocationName(trimmed)?.let { info ->
            val flag = countryCodeToFlag(info.countryCode)
            return if (flag.isEmpty()) trimmed else "$flag $trimmed"
        }

        return trimmed
    }

    private suspend fun lookupGeo(address: String): ServerGeoInfo? {
        return try {
            // Any exception but cancellation, including a 4-second timeout, yields null; failures
            // are never cached, so the next call for the same address queries again.
            val response: HttpStatement = client.prepareGet("$geoLookupBaseUrl$address")
            // The decoded body must report success and give a two-character code and a non-empty
            // name, otherwise the result is null.
            val ip: IpWhoResponse = response.execute().body()
            if (!ip.success) {
                return null
            }
            val countryCode = ip.country_code?.trim()?.uppercase().orEmpty()
            val countryName = ip.country?.trim().orEmpty()
            if (countryCode.length != 2 || countryName.isEmpty()) {
                return null
            }
            ServerGeoInfo(countryCode, countryName)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine can still be cancelled.
            if (e is CancellationException) throw e
            null
        }
    }

    /**
     * Returns null unless the input is exactly two ASCII letters after trimming; a code missing
     * from the table uses the code as its name.
     */
    private fun infoFromCode(code: String): ServerGeoInfo? {
        val normalized = code.trim().uppercase()
        if (normalized.length != 2 || !normalized.all { it in 'A'..'Z' }) {
            return null
        }
        val name = COUNTRY_NAMES[normalized] ?: normalized
        return ServerGeoInfo(normalized, name)
    }

    private fun cache(address: String, info: ServerGeoInfo) {
        memoryCache[address] = info
        // Stored as "CODE|Name"; getCached splits on the first "|" only, so a name containing "|"
        // survives.
        settings.setString(cacheKey(address), "${info.countryCode}|${info.countryName}")
    }

    private fun getCached(address: String): ServerGeoInfo? {
        memoryCache[address]?.let { return it }

        val persisted = settings.getString(cacheKey(address), "")
        if (persisted.isEmpty()) {
            return null
        }

        val parts = persisted.split("|", limit = 2)
        // Entries that do not parse as a two-character code followed by a name count as misses.
        if (parts.size != 2 || parts[0].length != 2) {
            return null
        }

        val info = ServerGeoInfo(parts[0], parts[1])
        memoryCache[address] = info
        return info
    }

    private fun cacheKey(address: String): String = "server_geo_$address"

    fun isIpv4Address(value: String): Boolean = IPV4_REGEX.matches(value.trim())

    /** Splits display text into a leading regional-indicator flag pair and remaining name. */
    fun splitFlagAndName(location: String): Pair<String, String> {
        val trimmed = location.trim()
        if (hasFlagPrefix(trimmed)) {
            val flag = trimmed.substring(0, 4)
            // Four chars are the two surrogate pairs of one flag; if nothing follows the flag, the
            // whole trimmed text is used as the name.
            val name = trimmed.substring(4).trim().ifEmpty { trimmed }
            return flag to name
        }

        // Text without a flag still gets a derived flag when a country can be recognised in it;
        // the name stays unchanged.
        infoFromLocationName(trimmed)?.let { info ->
            val flag = countryCodeToFlag(info.countryCode)
            if (flag.isNotEmpty()) {
                return flag to trimmed
            }
        }

        return "" to trimmed
    }

    /**
     * High surrogate 0xD83C with a low surrogate in DDE6..DDFF is a regional indicator for A to Z.
     */
    private fun hasFlagPrefix(value: String): Boolean =
        value.length >= 4
            && value[0] == '\uD83C'
            && value[1] in '\uDDE6'..'\uDDFF'
            && value[2] == '\uD83C'
            && value[3] in '\uDDE6'..'\uDDFF'

    private fun infoFromLocationName(text: String): ServerGeoInfo? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return null
        }

        if (trimmed.length == 2 && trimmed.all { it.isLetter() }) {
            return infoFromCode(trimmed)
        }

        // Tries an exact name match, then an alias, then any table name contained in the text.
        COUNTRY_NAMES.entries.firstOrNull { it.value.equals(trimmed, ignoreCase = true) }
            ?.let { return ServerGeoInfo(it.key, it.value) }

        COUNTRY_NAME_ALIASES[trimmed.lowercase()]?.let { return infoFromCode(it) }

        val lower = trimmed.lowercase()
        // When several names appear in the text, the longest match wins.
        return COUNTRY_NAMES.entries
            .filter { lower.contains(it.value.lowercase()) }
            .maxByOrNull { it.value.length }
            ?.let { ServerGeoInfo(it.key, it.value) }
    }

    fun countryCodeToFlag(countryCode: String): String {
        // "UK" is mapped to "GB" before encoding.
        val normalized = countryCode.trim().uppercase().let { if (it == "UK") "GB" else it }
        if (normalized.length != 2 || !normalized.all { it in 'A'..'Z' }) {
            return ""
        }
        // Regional indicator symbols, written out as UTF-16 surrogate pairs
        val base = 0x1F1E6 - 'A'.code - 0x10000
        val first = normalized[0].code + base
        val second = normalized[1].code + base
        return charArrayOf(
            ((first ushr 10) or 0xD800).toChar(),
            ((first and 0x3FF) or 0xDC00).toChar(),
            ((second ushr 10) or 0xD800).toChar(),
            ((second and 0x3FF) or 0xDC00).toChar()
        ).concatToString()
    }

    fun countryCodeFromLocation(location: String): String? {
        // Text with no flag gives an empty flag, which flagToCountryCode turns into null.
        val (flag, _) = splitFlagAndName(location)
        return flagToCountryCode(flag)
    }

    /** Resolves a flag emoji or a two-letter code to ISO 3166-1 alpha-2 (e.g. "FI"). */
    fun flagToCountryCode(flag: String): String? {
        val trimmed = flag.trim()
        if (trimmed.length == 2 && trimmed.all { it.isLetter() }) {
            return normalizeCountryCode(trimmed)
        }

        if (trimmed.length < 4 || !hasFlagPrefix(trimmed)) {
            return null
        }

        // Subtracting the code point of regional A gives the letter index, for example 0x1F1EB
        // minus 0x1F1E6 is 5, which is 'F'.
        val first = scalar(trimmed[0], trimmed[1]) - 0x1F1E6
        val second = scalar(trimmed[2], trimmed[3]) - 0x1F1E6
        if (first !in 0..25 || second !in 0..25) {
            return null
        }

        return normalizeCountryCode("${('A' + first)}${('A' + second)}")
    }

    private fun normalizeCountryCode(code: String): String? {
        val normalized = code.trim().uppercase()
        if (normalized.length != 2 || !normalized.all { it in 'A'..'Z' }) {
            return null
        }
        // Normalises "UK" to "GB", matching countryCodeToFlag.
        return if (normalized == "UK") "GB" else normalized
    }

    /** Combines a UTF-16 surrogate pair into its code point. */
    private fun scalar(high: Char, low: Char): Int =
        ((high.code - 0xD800) shl 10) + (low.code - 0xDC00) + 0x10000
}
