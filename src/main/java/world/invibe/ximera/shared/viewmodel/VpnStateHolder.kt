/*
 * Keeps the VPN client's shared state in one process-wide object: connection status, disconnect
 * reasons, user settings, split-tunnel app and route lists, VPN-aware scan results and traffic
 * counters. Each value is a private MutableStateFlow that is exposed read-only, loaded from
 * settingsManager when the object first initializes, and written back to settings by its setter.
 * Traffic moves through three stages. Small per-packet amounts collect in pending counters, are
 * flushed into the session counters and today's history bucket, and are then folded into the
 * persisted used total whenever updateStatus sees a connect, disconnect or error. Server quota
 * data can replace or merge this local tally. Property initializers run in textual order, so a
 * value can only read flows declared above it.
 */
package world.invibe.ximera.shared.viewmodel

import kotlin.concurrent.Volatile
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import world.invibe.ximera.VpnAwareCacheEntry
import world.invibe.ximera.VpnAwareScanResult
import world.invibe.ximera.VpnDetection
import world.invibe.ximera.isAndroidPlatform
import world.invibe.ximera.nowMillis
import world.invibe.ximera.notifyVpnStatusChanged
import world.invibe.ximera.platform
import world.invibe.ximera.setKillSwitchBlocking
import world.invibe.ximera.setSystemProxy
import world.invibe.ximera.shared.protocol.SessionControl
import world.invibe.ximera.shared.util.settingsManager

object VpnStateHolder {
    private val settings = settingsManager
    /**
     * ignoreUnknownKeys lets stored JSON that carries extra fields still decode, instead of
     * falling into the empty fallbacks of the load helpers.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Changes only through updateStatus, which runs the traffic bookkeeping before publishing the
     * new value.
     */
    private val _status = MutableStateFlow(VpnStatus.DISCONNECTED)
    val status: StateFlow<VpnStatus> = _status.asStateFlow()

    /**
     * Set by applyConnectionLimitKick and cleared together with the kick code by
     * clearDisconnectReason, which updateStatus calls on CONNECTING.
     */
    private val _disconnectReason = MutableStateFlow<String?>(null)
    val disconnectReason: StateFlow<String?> = _disconnectReason.asStateFlow()

    /** Код причины отключения от сервера (например `connection_limit`). */
    private val _sessionKickCode = MutableStateFlow<String?>(null)
    val sessionKickCode: StateFlow<String?> = _sessionKickCode.asStateFlow()

    /**
     * Defaults to true, so on a fresh install the stealth tunnel is on and whitelistRoutingEnabled
     * starts true.
     */
    private val _relayEnabled = MutableStateFlow(settings.getBoolean("relay_enabled", true))
    val relayEnabled: StateFlow<Boolean> = _relayEnabled.asStateFlow()

    /** TLS SNI masquerade toggle; on by default when the UI language is Russian. */
    private val _sniEnabled = MutableStateFlow(settings.getBoolean("sni_enabled", defaultSniEnabled()))
    val sniEnabled: StateFlow<Boolean> = _sniEnabled.asStateFlow()

    /**
     * A stored list is used only when it decodes and is non-empty. An absent, corrupt or empty
     * list yields defaultSniDomains, so this flow never starts empty.
     */
    private val _sniDomains = MutableStateFlow(
        loadList("sni_domains")?.takeIf { it.isNotEmpty() } ?: defaultSniDomains(),
    )
    val sniDomains: StateFlow<List<String>> = _sniDomains.asStateFlow()

    /**
     * Derived value, never persisted. It has to be declared after both relay and SNI flows because
     * it reads them. For example, relay false and SNI true give true. refreshStealthTunnel keeps
     * it in sync after either toggle changes.
     */
    private val _whitelistRoutingEnabled = MutableStateFlow(_relayEnabled.value || _sniEnabled.value)
    val whitelistRoutingEnabled: StateFlow<Boolean> = _whitelistRoutingEnabled.asStateFlow()

    private val _splitTunnelingEnabled = MutableStateFlow(settings.getBoolean("split_tunneling", false))
    val splitTunnelingEnabled: StateFlow<Boolean> = _splitTunnelingEnabled.asStateFlow()

    private val _useFragmentation = MutableStateFlow(settings.getBoolean("use_fragmentation", false))
    val useFragmentation: StateFlow<Boolean> = _useFragmentation.asStateFlow()

    /**
     * Any stored value outside the three accepted strings, such as a misspelled one, loads as
     * "ipv4".
     */
    private val _preferredIpType = MutableStateFlow(settings.getString("preferred_ip_type", "ipv4").let {
        if (it in setOf("auto", "ipv4", "ipv6")) it else "ipv4"
    })
    val preferredIpType: StateFlow<String> = _preferredIpType.asStateFlow()

    private val _killSwitchEnabled = MutableStateFlow(settings.getBoolean("kill_switch", false))
    val killSwitchEnabled: StateFlow<Boolean> = _killSwitchEnabled.asStateFlow()

    /**
     * Not persisted, so it starts false on every launch. It is set by setKillSwitchActive and
     * cleared by setKillSwitchEnabled(false).
     */
    private val _isKillSwitchActive = MutableStateFlow(false)
    val isKillSwitchActive: StateFlow<Boolean> = _isKillSwitchActive.asStateFlow()

    private val _autoConnect = MutableStateFlow(settings.getBoolean("auto_connect", false))
    val autoConnect: StateFlow<Boolean> = _autoConnect.asStateFlow()

    private val _autoConnectOnBoot = MutableStateFlow(settings.getBoolean("auto_connect_on_boot", false))
    val autoConnectOnBoot: StateFlow<Boolean> = _autoConnectOnBoot.asStateFlow()

    private val _vpnKeepAlive = MutableStateFlow(settings.getBoolean("vpn_keep_alive", false))
    val vpnKeepAlive: StateFlow<Boolean> = _vpnKeepAlive.asStateFlow()

    private val _autoSendCrashReports = MutableStateFlow(settings.getBoolean("auto_send_crash_reports", false))
    val autoSendCrashReports: StateFlow<Boolean> = _autoSendCrashReports.asStateFlow()

    private val _qsTileEnabled = MutableStateFlow(settings.getBoolean("qs_tile_enabled", true))
    val qsTileEnabled: StateFlow<Boolean> = _qsTileEnabled.asStateFlow()

    /**
     * Raw, trimmed, comma-separated text. resolvedDnsServers turns it into the list actually used.
     */
    private val _customDns = MutableStateFlow(settings.getString("custom_dns", ""))
    val customDns: StateFlow<String> = _customDns.asStateFlow()

    private val _batteryPromptShown = MutableStateFlow(settings.getBoolean("battery_prompt_shown", false))
    val batteryPromptShown: StateFlow<Boolean> = _batteryPromptShown.asStateFlow()

    /**
     * Loaded through loadExcludedApps, which may rewrite the stored list for the current platform.
     */
    private val _excludedApps = MutableStateFlow(loadExcludedApps())
    val excludedApps: StateFlow<List<String>> = _excludedApps.asStateFlow()

    private val _vpnAwareApps = MutableStateFlow((loadList("vpn_aware_apps") ?: emptyList()).toSet())
    val vpnAwareApps: StateFlow<Set<String>> = _vpnAwareApps.asStateFlow()
    /** Packages the user chose to leave in the tunnel despite VPN-awareness. */
    private val _vpnAwareOptOut = MutableStateFlow(loadList("vpn_aware_opt_out") ?: emptyList())

    /** Package -> last scan verdict. */
    private var vpnAwareScanCacheStore: Map<String, VpnAwareCacheEntry> = loadVpnAwareCache()

    /**
     * Returns no cached verdicts both when the key is absent and when the stored JSON fails to
     * decode.
     */
    private fun loadVpnAwareCache(): Map<String, VpnAwareCacheEntry> {
        val raw = settings.getString("vpn_aware_scan_cache", "")
        if (raw.isEmpty()) return emptyMap()
        return try {
            json.decodeFromString<Map<String, VpnAwareCacheEntry>>(raw)
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Called only from applyVpnAwareScan. It overwrites the whole stored map.
     */
    private fun saveVpnAwareCache(cache: Map<String, VpnAwareCacheEntry>) {
        settings.setString("vpn_aware_scan_cache", json.encodeToString(cache))
    }

    /**
     * Falls back to the IPv4 private and link-local ranges and the IPv6 unique-local and
     * link-local ranges. Because an empty stored list also takes this fallback, removing every
     * route restores these defaults on the next launch.
     */
    private val _excludedRoutes = MutableStateFlow(
        loadList("excluded_routes")?.takeIf { it.isNotEmpty() }
            ?: listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16", "fc00::/7", "fe80::/10")
    )
    val excludedRoutes: StateFlow<List<String>> = _excludedRoutes.asStateFlow()

    private val _savedToken = MutableStateFlow(settings.getString("saved_token", ""))
    val savedToken: StateFlow<String> = _savedToken.asStateFlow()

    private val _lastServerAddress = MutableStateFlow(settings.getString("last_server_address", ""))
    val lastServerAddress: StateFlow<String> = _lastServerAddress.asStateFlow()

    /**
     * Ports are stored as strings. A non-numeric value reads as 0 here and as 443 for the TCP
     * port.
     */
    private val _lastServerPort = MutableStateFlow(settings.getString("last_server_port", "0").toIntOrNull() ?: 0)
    val lastServerPort: StateFlow<Int> = _lastServerPort.asStateFlow()

    private val _lastServerTcpPort = MutableStateFlow(settings.getString("last_server_tcp_port", "443").toIntOrNull() ?: 443)
    val lastServerTcpPort: StateFlow<Int> = _lastServerTcpPort.asStateFlow()

    /**
     * Holds "system" or an explicit language code. effectiveLanguage resolves "system" through the
     * platform.
     */
    private val _language = MutableStateFlow(settings.getString("app_language", "system"))
    val language: StateFlow<String> = _language.asStateFlow()

    private val _theme = MutableStateFlow(settings.getString("app_theme", "system"))
    val theme: StateFlow<String> = _theme.asStateFlow()

    /**
     * Stored usage is loaded only when the counters belong to the saved token; otherwise it starts
     * at 0 and init clears storage.
     */
    private val _usedBytes = MutableStateFlow(
        if (trafficBoundToSavedToken()) {
            settings.getString("traffic_used", "0").toLongOrNull() ?: 0L
        } else 0L,
    )
    val usedBytes: StateFlow<Long> = _usedBytes.asStateFlow()

    /**
     * Loaded under the same account check as usedBytes.
     */
    private val _trafficLimit = MutableStateFlow(
        if (trafficBoundToSavedToken()) {
            settings.getString("traffic_limit", "0").toLongOrNull() ?: 0L
        } else 0L,
    )
    val trafficLimit: StateFlow<Long> = _trafficLimit.asStateFlow()

    /** Прокачанный за текущую сессию uplink (байт); сбрасывается при новом подключении. */
    private val _sessionBytesUp = MutableStateFlow(0L)
    val sessionBytesUp: StateFlow<Long> = _sessionBytesUp.asStateFlow()

    /** Прокачанный за текущую сессию downlink (байт); сбрасывается при новом подключении. */
    private val _sessionBytesDown = MutableStateFlow(0L)
    val sessionBytesDown: StateFlow<Long> = _sessionBytesDown.asStateFlow()

    /** Суточные инкременты трафика (локальный день). */
    private val _trafficHistory = MutableStateFlow(
        if (trafficBoundToSavedToken()) loadTrafficHistory() else emptyList(),
    )
    val trafficHistory: StateFlow<List<DailyTrafficBucket>> = _trafficHistory.asStateFlow()

    // Counters stored for another account are dropped; otherwise history is reconciled with the stored total.
    init {
        // This block must follow the _usedBytes and _trafficHistory initializers because it reads
        // them. In the unbound branch it wipes the counters and records the current token as their
        // owner. In the bound branch it may top up history so it adds up to the stored total.
        if (!trafficBoundToSavedToken()) {
            clearAccountTraffic()
            settings.setString("traffic_account", _savedToken.value)
        } else {
            reconcileHistoryWithTotalUsed(_usedBytes.value)
        }
    }

    /**
     * Equals 32768 bytes. Declared after init, which is safe because only addSessionTraffic reads
     * it, and that runs after initialization.
     */
    private val PENDING_FLUSH_BYTES = 32 * 1024L  // flush accumulated traffic every ~32 KB

    /**
     * Clears the text reason and the kick code together, so observers never see a code without a
     * matching message.
     */
    fun clearDisconnectReason() {
        _disconnectReason.value = null
        _sessionKickCode.value = null
    }

    /**
     * Кик сервером по лимиту подключений; сообщение берётся из [SessionControl] (ru/en).
     */
    fun applyConnectionLimitKick() {
        // A language value starting with "ru" picks the Russian message; anything else picks the
        // other one.
        val ru = effectiveLanguage.startsWith("ru")
        val reason = SessionControl.userMessage(ru)
        _sessionKickCode.value = "connection_limit"
        _disconnectReason.value = reason
        ConnectionLog.e(reason)
    }

    /**
     * _sniEnabled calls this through defaultSniEnabled while the object is still initializing,
     * before the later _language field has been assigned. Reading it then throws, and runCatching
     * falls back to the stored setting. The result is lowercased and cut to two characters, so
     * "RU-ru" becomes "ru".
     */
    private fun resolveLanguageCode(): String =
        runCatching { _language.value }.getOrElse { settings.getString("app_language", "system") }.let { lang ->
            if (lang == "system") platform.language.lowercase().take(2) else lang.lowercase().take(2)
        }

    /** SNI masquerade defaults on for a Russian UI. */
    private fun defaultSniEnabled(): Boolean = resolveLanguageCode().startsWith("ru")

    /** The stealth tunnel is on when relay or SNI masquerade is enabled. */
    private fun computeStealthTunnel(): Boolean = _relayEnabled.value || _sniEnabled.value

    /**
     * When the stealth tunnel turns on, a stored "ipv6" preference is downgraded and persisted as
     * "ipv4" through setPreferredIpType; "auto" and "ipv4" are left alone. Turning the tunnel off
     * does not restore "ipv6".
     */
    private fun refreshStealthTunnel() {
        val on = computeStealthTunnel()
        if (_whitelistRoutingEnabled.value != on) _whitelistRoutingEnabled.value = on
        if (on && _preferredIpType.value == "ipv6") setPreferredIpType("ipv4")
    }

    /**
     * Also used whenever setSniDomains or removeSniDomain would leave the list empty, so the SNI
     * list is never empty.
     */
    private fun defaultSniDomains(): List<String> = listOf(
        "sberbank.ru", "vk.ru", "tbank.ru", "gosuslugi.ru",
        "yandex.ru", "vk.com", "sber.ru",
    )

    /**
     * Resets both memory and storage. History is stored as an empty string, which
     * loadTrafficHistory reads back as an empty list. resetSessionTraffic also discards unflushed
     * pending bytes.
     */
    fun clearAccountTraffic() {
        _usedBytes.value = 0L
        _trafficLimit.value = 0L
        _trafficHistory.value = emptyList()
        settings.setString("traffic_used", "0")
        settings.setString("traffic_limit", "0")
        settings.setString("traffic_history_json", "")
        resetSessionTraffic()
    }

    /**
     * Past days are taken from the server, and local past days missing from the server list are
     * dropped. Today keeps the larger of the local and server values: local 5,000,000 and server
     * 3,000,000 keep 5,000,000. Entries with a blank day or negative bytes are skipped, and a
     * later server entry for the same day overwrites an earlier one.
     */
    private fun mergeServerTrafficHistory(server: List<DailyTrafficBucket>) {
        val today = todayKey()
        val byDay = LinkedHashMap<String, DailyTrafficBucket>()
        val localToday = _trafficHistory.value.find { it.day == today }
        if (localToday != null) byDay[today] = localToday
        for (b in server) {
            if (b.day.isBlank() || b.bytes < 0L) continue
            if (b.day == today) {
                val localBytes = byDay[today]?.bytes ?: 0L
                byDay[today] = DailyTrafficBucket(today, maxOf(localBytes, b.bytes))
            } else {
                byDay[b.day] = DailyTrafficBucket(b.day, b.bytes)
            }
        }
        // Day keys are ISO yyyy-MM-dd strings, so sorting them as strings is chronological.
        // takeLast keeps the 90 newest days.
        val merged = byDay.values.sortedBy { it.day }.takeLast(90)
        _trafficHistory.value = merged
        settings.setString("traffic_history_json", json.encodeToString(merged))
    }

    /**
     * Zeroes pending and visible session counters together, so no in-flight bytes survive into the
     * next flush.
     */
    fun resetSessionTraffic() {
        _pendingFlushUp = 0L
        _pendingFlushDown = 0L
        _sessionBytesUp.value = 0L
        _sessionBytesDown.value = 0L
    }

    // In-flight counters, flushed to _sessionBytesUp/_sessionBytesDown
    // once PENDING_FLUSH_BYTES have accumulated in total.
    @Volatile
    private var _pendingFlushUp = 0L
    @Volatile
    private var _pendingFlushDown = 0L

    /**
     * Accumulates in-flight counters; flushes to [_sessionBytesUp]/[_sessionBytesDown]
     * only once PENDING_FLUSH_BYTES of total traffic has arrived.
     */
    fun addSessionTraffic(up: Long = 0L, down: Long = 0L) {
        // Zero or negative arguments are ignored, so a call with only one direction set leaves the
        // other untouched.
        if (up > 0) _pendingFlushUp += up
        if (down > 0) _pendingFlushDown += down
        val total = _pendingFlushUp + _pendingFlushDown
        // Example: pending up 20,000 plus pending down 13,000 is 33,000, which is at least 32,768,
        // so both are flushed. Smaller totals stay pending until more traffic or an explicit flush
        // arrives.
        if (total >= PENDING_FLUSH_BYTES) flushSessionTraffic()
    }

    /**
     * Drains remaining in-flight bytes into the visible session counters
     * and records them in the daily history.
     */
    fun flushSessionTraffic() {
        // Returning early when nothing is pending keeps the session flows and the daily history
        // untouched.
        if (_pendingFlushUp == 0L && _pendingFlushDown == 0L) return
        val flushedTotal = _pendingFlushUp + _pendingFlushDown
        _sessionBytesUp.value = _sessionBytesUp.value + _pendingFlushUp
        _sessionBytesDown.value = _sessionBytesDown.value + _pendingFlushDown
        _pendingFlushUp = 0L
        _pendingFlushDown = 0L
        // History gets the combined uplink and downlink bytes; it keeps no per-direction split.
        if (flushedTotal > 0) recordDailyTraffic(flushedTotal)
    }

    /** Переносим сессионный счётчик в использованный трафик. */
    fun absorbSessionIntoUsed() {
        // Flushing first makes sure bytes still pending are counted in delta.
        flushSessionTraffic()
        val delta = _sessionBytesUp.value + _sessionBytesDown.value
        // A zero session total leaves the used total and its stored value unchanged.
        if (delta <= 0L) return
        _usedBytes.value = _usedBytes.value + delta
        settings.setString("traffic_used", _usedBytes.value.toString())
        // Zeroing the session counters after adding them to used means a later call cannot add the
        // same bytes twice.
        resetSessionTraffic()
    }

    /**
     * История за скользящее окно `days` дней до сегодня (локальный день);
     * дни без записей дают 0 байт.
     */
    fun trafficHistoryForDays(days: Int): List<DailyTrafficBucket> {
        // Days missing from history contribute 0 bytes.
        val byDay = _trafficHistory.value.associateBy { it.day }
        val today = Instant.fromEpochMilliseconds(nowMillis)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
        // The window runs oldest to newest. For days = 3 the deltas are 2, 1, 0, giving today-2,
        // today-1 and today. A value of 0 or less is raised to 1, which returns only today.
        return (days.coerceAtLeast(1) - 1 downTo 0).map { delta ->
            val day = today.minus(delta, DateTimeUnit.DAY).toString()
            DailyTrafficBucket(day, byDay[day]?.bytes ?: 0L)
        }
    }

    /**
     * Sums the same window, so days outside it are not counted.
     */
    fun trafficHistoryTotalForDays(days: Int): Long =
        trafficHistoryForDays(days).sumOf { it.bytes }

    /**
     * Adds to today's bucket if it exists, otherwise appends a new one, then re-sorts and keeps
     * the 90 newest days.
     */
    private fun recordDailyTraffic(bytes: Long) {
        val today = todayKey()
        val list = _trafficHistory.value.toMutableList()
        val idx = list.indexOfFirst { it.day == today }
        if (idx >= 0) {
            list[idx] = list[idx].copy(bytes = list[idx].bytes + bytes)
        } else {
            list.add(DailyTrafficBucket(today, bytes))
        }
        val trimmed = list.sortedBy { it.day }.takeLast(90)
        _trafficHistory.value = trimmed
        settings.setString("traffic_history_json", json.encodeToString(trimmed))
    }

    /** Синхронизируем кумулятивный used с локальной историей: недостачу относим на день 91 день назад. */
    private fun reconcileHistoryWithTotalUsed(totalUsed: Long) {
        // Only a gap larger than 256,000 bytes is booked. Example: used 10,000,000 against a
        // history sum of 9,000,000 adds 1,000,000 to the bucket 91 days before today. That date
        // lies outside even a 90-day trafficHistoryForDays window (today-89 to today), so visible
        // daily bars are unchanged.
        if (totalUsed <= 0L) return
        val historySum = _trafficHistory.value.sumOf { it.bytes }
        val missing = totalUsed - historySum
        if (missing <= 256_000L) return // пренебрежимо мало — не подменяем суточную разбивку
        val day = Instant.fromEpochMilliseconds(nowMillis)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date.minus(91, DateTimeUnit.DAY).toString()
        val byDay = _trafficHistory.value.associateBy { it.day }.toMutableMap()
        val existing = byDay[day]?.bytes ?: 0L
        byDay[day] = DailyTrafficBucket(day, existing + missing)
        // This path keeps up to 120 buckets, unlike the 90 kept by recordDailyTraffic and
        // mergeServerTrafficHistory.
        val trimmed = byDay.values.sortedBy { it.day }.takeLast(120)
        _trafficHistory.value = trimmed
        settings.setString("traffic_history_json", json.encodeToString(trimmed))
    }

    /**
     * An absent or undecodable stored history both give an empty list.
     */
    private fun loadTrafficHistory(): List<DailyTrafficBucket> {
        val raw = settings.getString("traffic_history_json", "")
        if (raw.isEmpty()) return emptyList()
        return try {
            json.decodeFromString<List<DailyTrafficBucket>>(raw)
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Local date in the current system time zone as yyyy-MM-dd. Every day key here is built the
     * same way, so a time-zone change shifts which bucket receives traffic.
     */
    private fun todayKey(): String =
        Instant.fromEpochMilliseconds(nowMillis)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date.toString()

    /**
     * A missing key is passed on as null. The result is saved back only when a stored list existed
     * and migration changed it, so a first-run result is not persisted here.
     */
    private fun loadExcludedApps(): List<String> {
        // `null` = key absent (first run). An existing stored list is migrated
        // for the platform and saved back if that changed it.
        val stored = loadList("excluded_apps")
        val migrated = excludedAppsForPlatform(stored, isAndroidPlatform())
        if (stored != null && migrated != stored) saveList("excluded_apps", migrated)
        return migrated
    }

    /**
     * Stores the list as a JSON array string, which loadList reads back.
     */
    private fun saveList(key: String, list: List<String>) {
        settings.setString(key, json.encodeToString(list))
    }

    /**
     * Returns null both for an absent or empty key and for corrupt JSON. Callers treat null as
     * "use defaults".
     */
    private fun loadList(key: String): List<String>? {
        val raw = settings.getString(key, "")
        if (raw.isEmpty()) return null
        return try {
            json.decodeFromString<List<String>>(raw)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Session traffic is folded into used before the new status is published, so observers
     * reacting to the change already see updated totals. CONNECTING also clears the previous
     * disconnect reason. Other statuses only publish and notify.
     */
    fun updateStatus(newStatus: VpnStatus) {
        when (newStatus) {
            VpnStatus.CONNECTING -> {
                absorbSessionIntoUsed()
                clearDisconnectReason()
            }
            VpnStatus.DISCONNECTED, VpnStatus.ERROR -> absorbSessionIntoUsed()
            else -> {}
        }
        _status.value = newStatus
        notifyVpnStatusChanged()
        SpeedTelemetry.onVpnStatusChanged(newStatus)
    }

    /**
     * The value is persisted before refreshStealthTunnel recomputes the derived routing flag and
     * the IP preference.
     */
    fun setRelayEnabled(enabled: Boolean) {
        _relayEnabled.value = enabled
        settings.setBoolean("relay_enabled", enabled)
        refreshStealthTunnel()
    }

    /** SNI masquerade toggle. */
    fun setSniEnabled(enabled: Boolean) {
        _sniEnabled.value = enabled
        settings.setBoolean("sni_enabled", enabled)
        refreshStealthTunnel()
    }

    /** Hostnames for the SNI masquerade (trimmed, lowercased, deduplicated; defaults when empty). */
    fun setSniDomains(domains: List<String>) {
        // Example: " Example.COM ", "example.com" and "" clean to just "example.com". If nothing
        // survives cleaning, the defaults are stored instead.
        val cleaned = domains.map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .distinct()
        _sniDomains.value = if (cleaned.isEmpty()) defaultSniDomains() else cleaned
        saveList("sni_domains", _sniDomains.value)
    }

    /**
     * The duplicate check ignores case and new domains go to the end. Blank input and existing
     * domains change nothing and write nothing.
     */
    fun addSniDomain(domain: String) {
        val d = domain.trim().lowercase()
        if (d.isEmpty()) return
        val list = _sniDomains.value.toMutableList()
        if (list.none { it.equals(d, true) }) {
            list.add(d)
            _sniDomains.value = list
            saveList("sni_domains", list)
        }
    }

    /**
     * Matching ignores case. Removing the last entry restores the defaults, and a domain that is
     * not found causes no write.
     */
    fun removeSniDomain(domain: String) {
        val list = _sniDomains.value.toMutableList()
        if (list.removeAll { it.equals(domain, true) }) {
            _sniDomains.value = if (list.isEmpty()) defaultSniDomains() else list
            saveList("sni_domains", _sniDomains.value)
        }
    }

    /** Alias for [setRelayEnabled]. */
    fun setWhitelistRoutingEnabled(enabled: Boolean) = setRelayEnabled(enabled)

    /**
     * Also stores the inverse under vpn_aware_split_opt_out. This object writes that key but never
     * reads it.
     */
    fun setSplitTunnelingEnabled(enabled: Boolean) {
        _splitTunnelingEnabled.value = enabled
        settings.setBoolean("split_tunneling", enabled)
        settings.setBoolean("vpn_aware_split_opt_out", !enabled)
    }

    fun setUseFragmentation(enabled: Boolean) {
        _useFragmentation.value = enabled
        settings.setBoolean("use_fragmentation", enabled)
    }

    /**
     * Unknown values become "ipv4", and "ipv6" also becomes "ipv4" while relay or SNI is on. With
     * both off, "ipv6" is kept.
     */
    fun setPreferredIpType(type: String) {
        val normalized = if (type in setOf("auto", "ipv4", "ipv6")) type else "ipv4"
        val resolved = if (computeStealthTunnel() && normalized == "ipv6") "ipv4" else normalized
        _preferredIpType.value = resolved
        settings.setString("preferred_ip_type", resolved)
    }

    /**
     * Enabling only stores the preference; activation comes through setKillSwitchActive. Disabling
     * while active releases the blocking and, unless the VPN is connected or connecting, also
     * turns the system proxy off.
     */
    fun setKillSwitchEnabled(enabled: Boolean) {
        _killSwitchEnabled.value = enabled
        settings.setBoolean("kill_switch", enabled)
        if (!enabled && _isKillSwitchActive.value) {
            _isKillSwitchActive.value = false
            setKillSwitchBlocking(false)
            if (_status.value != VpnStatus.CONNECTED &&
                _status.value != VpnStatus.CONNECTING
            ) setSystemProxy(false)
        }
    }

    /**
     * Changes only the in-memory flag: nothing is persisted and no platform blocking call is made.
     */
    fun setKillSwitchActive(active: Boolean) { _isKillSwitchActive.value = active }

    fun setAutoConnect(enabled: Boolean) {
        _autoConnect.value = enabled
        settings.setBoolean("auto_connect", enabled)
    }

    fun setAutoConnectOnBoot(enabled: Boolean) {
        _autoConnectOnBoot.value = enabled
        settings.setBoolean("auto_connect_on_boot", enabled)
    }

    fun setVpnKeepAlive(enabled: Boolean) {
        _vpnKeepAlive.value = enabled
        settings.setBoolean("vpn_keep_alive", enabled)
    }

    fun setAutoSendCrashReports(enabled: Boolean) {
        _autoSendCrashReports.value = enabled
        settings.setBoolean("auto_send_crash_reports", enabled)
    }

    /**
     * Also calls notifyVpnStatusChanged, as updateStatus does, so status consumers are told about
     * the tile setting change.
     */
    fun setQsTileEnabled(enabled: Boolean) {
        _qsTileEnabled.value = enabled
        settings.setBoolean("qs_tile_enabled", enabled)
        notifyVpnStatusChanged()
    }

    /**
     * The text is stored trimmed, but individual entries are validated only later by
     * resolvedDnsServers.
     */
    fun setCustomDns(dns: String) {
        val trimmed = dns.trim()
        _customDns.value = trimmed
        settings.setString("custom_dns", trimmed)
    }

    fun setBatteryPromptShown(shown: Boolean) {
        _batteryPromptShown.value = shown
        settings.setBoolean("battery_prompt_shown", shown)
    }

    /**
     * Persists whether an elevated connect is pending; cleared by [consumePendingElevatedConnect].
     */
    fun setPendingElevatedConnect(pending: Boolean) {
        settings.setBoolean("pending_elevated_connect", pending)
    }

    /**
     * Read-and-clear: after setPendingElevatedConnect(true) this returns true once, then false
     * until it is set again.
     */
    fun consumePendingElevatedConnect(): Boolean {
        val pending = settings.getBoolean("pending_elevated_connect", false)
        if (pending) settings.setBoolean("pending_elevated_connect", false)
        return pending
    }

    /** Custom DNS servers (entries with ':' skipped); falls back to 8.8.8.8 and 1.1.1.1. */
    fun resolvedDnsServers(): List<String> {
        val raw = _customDns.value.trim()
        if (raw.isEmpty()) return listOf("8.8.8.8", "1.1.1.1")
        val addrs = raw.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() && ':' !in it }
        return addrs.ifEmpty { listOf("8.8.8.8", "1.1.1.1") }
    }

    /**
     * Replaces the whole list and leaves the VPN-aware opt-out list untouched.
     */
    fun setExcludedApps(apps: List<String>) {
        _excludedApps.value = apps
        saveList("excluded_apps", apps)
    }

    /**
     * The opt-out is removed even when the package was already excluded.
     */
    fun addExcludedApp(packageName: String) {
        val list = _excludedApps.value.toMutableList()
        if (packageName !in list) {
            list.add(packageName)
            _excludedApps.value = list
            saveList("excluded_apps", list)
        }
        // Forcing an app Direct clears its VPN-aware opt-out.
        removeVpnAwareOptOut(packageName)
    }

    /**
     * The opt-out is recorded whenever the package is VPN-aware, even if it was not in the
     * excluded list.
     */
    fun removeExcludedApp(packageName: String) {
        val list = _excludedApps.value.toMutableList()
        if (list.remove(packageName)) {
            _excludedApps.value = list
            saveList("excluded_apps", list)
        }
        // A VPN-aware app taken out of Direct is recorded as opted out.
        if (packageName in _vpnAwareApps.value) addVpnAwareOptOut(packageName)
    }

    /**
     * Not exposed as a flow; it is only persisted under vpn_aware_opt_out.
     */
    private fun addVpnAwareOptOut(packageName: String) {
        val list = _vpnAwareOptOut.value.toMutableList()
        if (packageName !in list) {
            list.add(packageName)
            _vpnAwareOptOut.value = list
            saveList("vpn_aware_opt_out", list)
        }
    }

    private fun removeVpnAwareOptOut(packageName: String) {
        val list = _vpnAwareOptOut.value.toMutableList()
        if (list.remove(packageName)) {
            _vpnAwareOptOut.value = list
            saveList("vpn_aware_opt_out", list)
        }
    }

    /** Cached scan verdicts. */
    fun vpnAwareScanCache(): Map<String, VpnAwareCacheEntry> = vpnAwareScanCacheStore

    /**
     * Stores the scan result (packages and probe cache) and, once per install,
     * drops apps that scans had automatically put into Direct.
     */
    fun applyVpnAwareScan(result: VpnAwareScanResult) {
        // The cache is replaced, not merged. The previous package set is captured before the
        // overwrite so dropScanAutoDirect can compare old and new results.
        vpnAwareScanCacheStore = result.cache
        saveVpnAwareCache(result.cache)
        val previous = _vpnAwareApps.value
        _vpnAwareApps.value = result.packages.toSet()
        saveList("vpn_aware_apps", result.packages)

        // One-shot undo of scan-driven auto-Direct entries.
        if (!settings.getBoolean("vpn_aware_no_auto_direct", false)) {
            val defaults = if (isAndroidPlatform()) ANDROID_DEFAULT_EXCLUDED_APPS else emptyList()
            val current = _excludedApps.value
            val pruned = VpnDetection.dropScanAutoDirect(current, previous, defaults)
            if (pruned != current) {
                val beforePrune = current.toSet()
                setExcludedApps(pruned)
                // Only the packages missing from pruned are logged.
                val removed = beforePrune.filter { it !in pruned.toSet() }
                if (removed.isNotEmpty()) {
                    ConnectionLog.i("VPN-aware auto-Direct undone: ${removed.joinToString()}")
                }
            }
            settings.setBoolean("vpn_aware_no_auto_direct", true)
        }
    }

    /**
     * Duplicates are checked by exact string, so an equivalent route written differently is added
     * again.
     */
    fun addExcludedRoute(route: String) {
        val list = _excludedRoutes.value.toMutableList()
        if (route !in list) {
            list.add(route)
            _excludedRoutes.value = list
            saveList("excluded_routes", list)
        }
    }

    /**
     * Does nothing when the route is absent, so stored data is only rewritten on a real change.
     */
    fun removeExcludedRoute(route: String) {
        val list = _excludedRoutes.value.toMutableList()
        if (list.remove(route)) {
            _excludedRoutes.value = list
            saveList("excluded_routes", list)
        }
    }

    /**
     * Traffic is cleared only when the token actually changes. traffic_account is set to the same
     * token, which keeps the counters tied to this account for the check on the next launch.
     */
    fun setToken(token: String) {
        val prev = _savedToken.value
        if (prev != token) {
            clearAccountTraffic()
        }
        _savedToken.value = token
        settings.setString("saved_token", token)
        settings.setString("traffic_account", token)
    }

    /** Remembers the last server address and ports. */
    fun setLastServer(address: String, port: Int, tcpPort: Int) {
        _lastServerAddress.value = address
        _lastServerPort.value = port
        _lastServerTcpPort.value = tcpPort
        settings.setString("last_server_address", address)
        settings.setString("last_server_port", port.toString())
        settings.setString("last_server_tcp_port", tcpPort.toString())
    }

    /** Resolves "system" to the actual platform locale code (e.g. "ru", "en"). */
    val effectiveLanguage: String get() {
        // A stored non-system value is returned as is, while resolveLanguageCode lowercases it and
        // keeps two characters.
        val lang = _language.value
        return if (lang == "system") platform.language.lowercase().take(2) else lang
    }

    /**
     * Changes only the language; an SNI toggle that already defaulted from it stays as stored.
     */
    fun setLanguage(lang: String) {
        _language.value = lang
        settings.setString("app_language", lang)
    }

    fun setTheme(theme: String) {
        _theme.value = theme
        settings.setString("app_theme", theme)
    }

    /**
     * Reads both values from settings rather than from the flows; the _usedBytes, _trafficLimit
     * and _trafficHistory initializers and init all rely on it.
     */
    private fun trafficBoundToSavedToken(): Boolean =
        trafficCountersBoundToAccount(
            settings.getString("saved_token", ""),
            settings.getString("traffic_account", ""),
        )

    /**
     * A null forToken means the current account. A different token wipes local counters before
     * anything is applied. Negative used or limit values are ignored. An applied used value is
     * merged through mergeTrafficUsed, then history is either merged from the server or
     * reconciled. The session counters are zeroed so absorbSessionIntoUsed cannot add them on top
     * afterwards.
     */
    fun setTrafficQuota(
        used: Long?,
        limit: Long?,
        serverHistory: List<DailyTrafficBucket>? = null,
        forToken: String? = null,
    ) {
        val sameAccount = forToken == null || forToken == _savedToken.value
        if (!sameAccount) {
            clearAccountTraffic()
        }
        used?.let { u ->
            if (u < 0L) return@let
            _usedBytes.value = mergeTrafficUsed(u, _usedBytes.value, sameAccount).also { merged ->
                settings.setString("traffic_used", merged.toString())
            }
            if (serverHistory != null) {
                mergeServerTrafficHistory(serverHistory)
            } else {
                reconcileHistoryWithTotalUsed(_usedBytes.value)
            }
            resetSessionTraffic()
        }
        limit?.let { l ->
            if (l < 0L) return@let
            _trafficLimit.value = l
            settings.setString("traffic_limit", l.toString())
        }
    }

}
