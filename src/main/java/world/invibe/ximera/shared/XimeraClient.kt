/*
 * Connects a VPN client to a remote exit. It authenticates against a control plane, derives
 * session keys, then tries data-plane connection attempts group by group until one yields a
 * working exit. That exit is served through a local SOCKS5 server on port 1080. Off Android it
 * also watches the data plane's receive loop and starts a system TUN, using a system SOCKS proxy
 * instead when the TUN is not created or carries no DNS/TCP replies after six seconds. The fields
 * hold what start creates and stop releases, and the failure callback built in buildDpClient calls
 * stop.
 */
package world.invibe.ximera.shared

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import world.invibe.ximera.isAndroidPlatform
import world.invibe.ximera.setKillSwitchBlocking
import world.invibe.ximera.setSystemProxy
import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.net.ConnectAttempt
import world.invibe.ximera.shared.net.ConnectRace
import world.invibe.ximera.shared.net.ConnectionFallback
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.net.DataPlaneSessionRegistrar
import world.invibe.ximera.shared.net.Socks5Server
import world.invibe.ximera.shared.net.StealthHandshake
import world.invibe.ximera.shared.net.StealthSni
import world.invibe.ximera.shared.net.tun.SystemVpnSession
import world.invibe.ximera.shared.net.tun.VpnBypassHosts
import world.invibe.ximera.shared.net.tun.startSystemVpnTunnel
import world.invibe.ximera.shared.protocol.SessionControl
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.viewmodel.ConnectionFailureReporter
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

/**
 * Holds one connection's resources; start fills the private fields and stop clears them, so a
 * client can be stopped repeatedly without double-closing.
 */
class XimeraClient(
    private val controlPlaneUrls: List<String>,
    private val token: String,
    private val preferredServerAddress: String? = null,
) {
    /**
     * Null when no TUN was created, after the dead-TUN fallback, or after stop;
     * fallbackDeadTunToSocks compares by identity to tell whether its TUN is still the current
     * one.
     */
    internal var systemTun: SystemVpnSession? = null

    private var socks5Server: Socks5Server? = null
    private var currentDpClient: DataPlaneClient? = null
    /**
     * The SupervisorJob that owns every coroutine launched on the client scope; cancelling it in
     * stop ends the SOCKS server and the watchdog.
     */
    private var job: Job? = null

    suspend fun start(scope: CoroutineScope) {
        // The caller's scope is not used to run anything here; its Job only becomes the parent of
        // the supervisor created in startOnIo.
        withContext(Dispatchers.IO) {
            startOnIo(scope)
        }
    }

    private suspend fun startOnIo(scope: CoroutineScope) {
        ConnectionFailureReporter.start()
        ConnectionLog.beginSession()
        // The constructor's address wins unless null or blank, then the remembered last server;
        // e.g. preferred "" and last "a.b" selects "a.b", and both blank gives null (auto).
        val selectedAddress = preferredServerAddress?.takeUnless { it.isBlank() }
            ?: VpnStateHolder.lastServerAddress.value?.takeUnless { it.isBlank() }
        // An explicit address gets its own control-plane URL list from Config; with no address the
        // constructor list is used unchanged.
        val cpUrls = if (selectedAddress != null) {
            Config.controlPlaneUrlsForServer(selectedAddress)
        } else {
            controlPlaneUrls
        }
        // Runs only when an address was selected, before the control-plane client for the new URL
        // list is built.
        if (selectedAddress != null) ControlPlaneClient.resetWorkingUrl()
        ConnectionLog.i("Target exit=${selectedAddress ?: "(auto)"} cp=${cpUrls.firstOrNull() ?: "(none)"}")
        val cpClient = ControlPlaneClient(cpUrls)

        // 1. Auth
        val params = cpClient.authenticate(token, selectedAddress)
        ConnectionLog.i("Authenticated: SessionId=${params.sessionId}")

        // 2. Keys
        val crypto = CryptoManager(params)
        // Keys are derived before registration and before any connect, because the same
        // CryptoManager is handed to both.
        crypto.deriveKeys()
        ConnectionLog.i("Keys derived")

        // 3. Connect data plane — retry every exit in catalog with relay-redirect and (optional) stealth SNI masquerade
        val relayEnabled = VpnStateHolder.relayEnabled.value
        val sniMasqueradeEnabled = VpnStateHolder.sniEnabled.value
        val sniList = VpnStateHolder.sniDomains.value
        // The pool fetch is passed as a lambda so StealthSni decides whether to run it;
        // fetchCpSniPool turns any failure into an empty list, so a failing fetch never aborts
        // start.
        val cpPool = StealthSni.loadCpPoolOrEmpty(params.server, sniMasqueradeEnabled) {
            fetchCpSniPool(cpClient, token)
        }
        val catalog = ConnectionFallback.catalogForPreferred(
            selectedAddress,
            params.server,
            params.availableServers,
        )
        if (selectedAddress != null && !params.server.hasRelay() && catalog.size > 1) {
            ConnectionLog.i("Preferred ${params.server.address} has no relay — ${catalog.size - 1} catalog fallbacks")
        }
        val attempts = ConnectionFallback.buildAttempts(
            primary = params.server,
            catalog = catalog,
            useRelay = relayEnabled,
        )
        ConnectionLog.i("Fallback plan: ${attempts.size} attempts (relay=$relayEnabled sniMasquerade=$sniMasqueradeEnabled)")

        // Start fails here only when registration failed and the ticket is null or blank; either
        // one alone is enough to continue.
        val registeredOnDp = DataPlaneSessionRegistrar.registerForConnect(params, crypto)
        val sendTicket = !params.ticket.isNullOrBlank()
        if (!registeredOnDp && !sendTicket) {
            throw Exception("Session not registered and no ticket available")
        }
        val stealthSendTicket = StealthHandshake.sendTicketWithHello(sendTicket)

        // Stays null unless some group both connects and passes the working-exit check;
        // lastRaceFailure keeps only the latest group's error.
        var selected: Pair<ConnectAttempt, DataPlaneClient>? = null
        var lastRaceFailure: Exception? = null

        // Groups are tried strictly in order and the loop breaks on the first success, so later,
        // possibly better, groups are never tried once one works.
        for (group in ConnectRace.groups(attempts)) {
            try {
                // A group with several attempts is raced with a 25000 ms budget, along with a
                // lambda that closes a result's DataPlaneClient; a single attempt runs directly
                // without that budget.
                val picked = if (group.size != 1) {
                    ConnectRace.firstSuccess(
                        group.joinToString(" | ") { it.description },
                        25_000,
                        { it.second.close() },
                        group.map { attempt ->
                            suspend {
                                connectAttempt(attempt, params, cpPool, sniList, sniMasqueradeEnabled, stealthSendTicket, crypto, this@XimeraClient)
                            }
                        },
                    )
                } else {
                    connectAttempt(group.first(), params, cpPool, sniList, sniMasqueradeEnabled, stealthSendTicket, crypto, this)
                }
                val (attempt, dp) = picked
                // A connected client still has to pass this exit TCP check; the client it returns,
                // not dp, is the one kept, and a throw here moves on to the next group.
                val workingDp = dp.requireWorkingExitTcp(attempt.description)
                ConnectionLog.i("OK: ${attempt.description}")
                selected = attempt to workingDp
                break
            } catch (e: Exception) {
                lastRaceFailure = e
                ConnectionLog.w("Fail: ${group.joinToString(" | ") { it.description }} — ${e.message}")
            }
        }

        // With every group failed, the last group's error is rethrown, or a generic one when there
        // were no groups at all.
        val (usedAttempt, dp) = selected
            ?: throw (lastRaceFailure ?: Exception("All connection attempts failed"))

        currentDpClient = dp
        // Stores the exit actually used, so a fallback exit becomes the remembered address that
        // the next start picks when no preferred address is given.
        VpnStateHolder.setLastServer(usedAttempt.server.address, usedAttempt.server.port, usedAttempt.server.resolvedTcpPort())
        if (selectedAddress != null && usedAttempt.server.address != selectedAddress) {
            ConnectionLog.w("Exit ${usedAttempt.server.address} differs from selected $selectedAddress")
        }
        ConnectionLog.i("VPN exit ${usedAttempt.server.address} (${usedAttempt.server.location.ifBlank { "?" }})")
        // Presence reporting is best effort: a failure is logged and the connection carries on.
        try {
            cpClient.reportPresence(
                token = token,
                sessionId = params.sessionId,
                connId = params.connId,
                exitAddress = usedAttempt.server.address,
                location = usedAttempt.server.location,
            )
        } catch (e: Exception) {
            ConnectionLog.w("CP presence skipped: ${e.message}")
        }

        // 4. Local SOCKS5 (session + watchdog)
        val supervisor = SupervisorJob(scope.coroutineContext[Job])
        job = supervisor
        val clientScope = CoroutineScope(Dispatchers.IO + supervisor)
        // Port 1080 is fixed and must match the system-proxy settings below and in
        // fallbackDeadTunToSocks.
        val socks: Socks5Server = Socks5Server(dp, 1080)
        socks5Server = socks
        socks.start(clientScope, isAndroidPlatform())
        // Desktop only; on Android the SOCKS server is started and nothing else is configured
        // here.
        if (!isAndroidPlatform()) {
            clientScope.launch(Dispatchers.IO) {
                watchDataPlane(dp, socks, warnOnEnd = true)
            }
            // Undoes the blocking and proxy that stop(killSwitchActive = true) may have left from
            // an earlier drop before the tunnel is chosen.
            setKillSwitchBlocking(false)
            setSystemProxy(false)
            VpnStateHolder.setKillSwitchActive(false)
            // The control-plane hosts, the exit, its relay and the resolved connect address are
            // collected as IPv4 bypass entries handed to the tunnel.
            val bypassIpv4 = VpnBypassHosts.collectIpv4(
                controlPlaneUrls = controlPlaneUrls,
                serverAddress = usedAttempt.server.address,
                relayAddress = usedAttempt.server.relayAddress,
                extraHosts = listOf(usedAttempt.server.resolvedConnectAddress()),
            )
            // A null result means no system TUN, so the OS proxy is pointed at the local SOCKS
            // server instead.
            systemTun = startSystemVpnTunnel(dp, bypassIpv4, clientScope)
            if (systemTun == null) {
                setSystemProxy(true, "127.0.0.1", 1080)
                ConnectionLog.i("SOCKS5 127.0.0.1:1080 (системный TUN не поднят)")
            } else {
                setSystemProxy(false)
                ConnectionLog.i("Системный TUN активен — WinINET-прокси выключен")
                // This suspends for six seconds inside startOnIo, so start returns only after the
                // TUN health check has run.
                fallbackDeadTunToSocks()
            }
        }
        ConnectionLog.i("Ximera Client is running with real SOCKS5-to-UDP relay")
    }

    /**
     * Desktop watchdog: routes the data plane's frames to the system TUN or the SOCKS streams
     * until the transport ends (its failure callback then stops the client).
     */
    private suspend fun watchDataPlane(dp: DataPlaneClient, socks: Socks5Server, warnOnEnd: Boolean) {
        receiveInbound(dp, this, socks)
        // After stop clears currentDpClient, or after a newer client replaces it, the loop's end
        // is not reported.
        if (warnOnEnd && currentDpClient === dp) ConnectionLog.w("Data plane receive loop ended")
    }

    /** Если TUN не пропускает DNS/TCP, закрывает его и включает системный SOCKS5-прокси. */
    private suspend fun fallbackDeadTunToSocks() {
        // Snapshots the current TUN; with none there is nothing to check.
        val tun = systemTun ?: return
        delay(6000)
        // A TUN that stop() closed meanwhile is not judged.
        if (systemTun !== tun) return
        val egress = tun.outboundPacketCount()
        val ingress = tun.inboundPacketCount()
        val responses = tun.inboundUsefulPacketCount()
        ConnectionLog.i("TUN health out=$egress in=$ingress dnsOrTcp=$responses")
        // Any DNS or TCP reply counts as healthy; otherwise 1 or 2 outgoing packets also keep the
        // TUN, e.g. out=5 dnsOrTcp=0 falls back and so does out=0.
        if (responses > 0) return
        if (egress in 1..2) return
        ConnectionLog.w(
            "TUN без DNS/TCP ($egress исходящих, $ingress входящих, dnsOrTcp=$responses) — откат на SOCKS, интернет сохранён",
        )
        try {
            // Close errors are ignored so the field is still cleared and the proxy still switched
            // on.
            tun.close()
        } catch (_: Exception) {
        }
        systemTun = null
        setSystemProxy(true, "127.0.0.1", 1080)
        ConnectionLog.i("SOCKS5 127.0.0.1:1080 (TUN не пропускал трафик)")
    }

    /**
     * Also called from the data-plane failure callback; each resource is released and nulled in
     * turn, so a second call only repeats the kill-switch and proxy calls.
     */
    fun stop(killSwitchActive: Boolean = false) {
        if (!isAndroidPlatform()) {
            // With the kill switch active, blocking is turned on and the system proxy is left as
            // it was.
            if (killSwitchActive) {
                setKillSwitchBlocking(true)
            } else {
                setKillSwitchBlocking(false)
                setSystemProxy(false)
            }
        }
        try {
            systemTun?.close()
        } catch (_: Exception) {
        }
        systemTun = null
        socks5Server?.stop()
        socks5Server = null
        currentDpClient?.close()
        currentDpClient = null
        // Cancelling last ends the coroutines still on the client scope after their resources are
        // already closed.
        job?.cancel()
        job = null
    }

    companion object {
        /** One stealth attempt with SNI retries on ServerHello timeout (connectAttempt's stealth branch). */
        internal suspend fun tryStealth(
            params: SessionParameters,
            cpPool: List<String>,
            sniList: List<String>,
            sniMasqueradeEnabled: Boolean,
            stealthSendTicket: Boolean,
            crypto: CryptoManager,
            client: XimeraClient,
            attempt: ConnectAttempt,
        ): Pair<ConnectAttempt, DataPlaneClient> {
            // Each attempt runs with its own server substituted into the session parameters; the
            // originals are still passed on for the ticket check.
            val attemptParams = params.copy(server = attempt.server)
            // Shared with the attempt function and read back through the first lambda, so the
            // retry helper learns which SNI the failed try used, for up to MAX_SNI_TRIES tries.
            val lastSni = Ref.ObjectRef<String?>()
            return StealthHandshake.retryOnServerHelloTimeout(
                StealthHandshake.MAX_SNI_TRIES,
                { lastSni.element },
                { exclude ->
                    ConnectionLog.w(
                        "ServerHello timeout — retry stealth" +
                            if (exclude.isNotEmpty()) " (exclude ${exclude.joinToString()})" else "",
                    )
                },
            ) { exclude ->
                tryStealthAttempt(
                    exclude, attempt, cpPool, sniList, sniMasqueradeEnabled, lastSni,
                    stealthSendTicket, attemptParams, params, crypto, client,
                )
            }
        }

        /** One handshake with an SNI outside [exclude]; a rejected ticket falls back to register + bind PSK. */
        internal suspend fun tryStealthOneShot(
            attempt: ConnectAttempt,
            cpPool: List<String>,
            sniList: List<String>,
            sniMasqueradeEnabled: Boolean,
            lastSni: Ref.ObjectRef<String?>,
            stealthSendTicket: Boolean,
            attemptParams: SessionParameters,
            params: SessionParameters,
            crypto: CryptoManager,
            client: XimeraClient,
            exclude: Set<String>,
        ): DataPlaneClient =
            run {
                // Picks an SNI outside exclude; masquerade chooses whether the name is logged as
                // an SNI or as a demux name.
                val pick = StealthSni.pickForAttempt(
                    attempt.server, cpPool, sniList, sniMasqueradeEnabled, exclude,
                )
                val name = pick.hostname
                lastSni.element = name
                val label = (if (pick.masquerade) "SNI=" else "demux=") + name
                ConnectionLog.i("Try: ${attempt.description} $label${if (stealthSendTicket) " ticket" else ""}")
                // A var because a rejected ticket replaces this client with a new one built on the
                // pinned SNI.
                var dp = buildDpClient(crypto, client, attemptParams, useStealth = true, stealthSni = name)
                try {
                    // Stealth handshakes get 15 s, while plain attempts in connectAttempt get 10 s.
                    withTimeout(15000) {
                        dp.start(sendProxyTicket = stealthSendTicket)
                    }
                } catch (e: Exception) {
                    try {
                        // Real cancellation is rethrown untouched, while a 15 s timeout is handled
                        // like any other handshake error.
                        if (e is CancellationException && e !is TimeoutCancellationException) throw e
                        if (!DataPlaneSessionRegistrar.shouldRegisterAfterHandshakeReject(params.ticket, e)) {
                            throw e
                        }
                        // Pins an SNI for the rebind after a ticket is rejected.
                        val pinSni = StealthSni.pinAfterReject(attempt.server, name)
                        ConnectionLog.w(
                            "Ticket handshake rejected — DP register then bind PSK SNI=$pinSni",
                        )
                        dp.close()
                        // Registration has a 3000 ms limit; if it fails, the original handshake
                        // error is rethrown rather than a registration error.
                        if (!DataPlaneSessionRegistrar.register(attemptParams, crypto, 3_000L)) {
                            throw e
                        }
                        // Records the pinned name so a later ServerHello timeout retry excludes
                        // the SNI that was really used.
                        lastSni.element = pinSni
                        dp = buildDpClient(crypto, client, attemptParams, useStealth = true, stealthSni = pinSni)
                        withTimeout(15_000) {
                            dp.start(registeredByRegister = true)
                        }
                    } catch (e2: Exception) {
                        // Whatever fails in the fallback closes the current client, either the
                        // rebuilt one or the first one again, before rethrowing.
                        dp.close()
                        throw e2
                    }
                }
                dp
            }

        internal fun buildDpClient(
            crypto: CryptoManager,
            xClient: XimeraClient,
            params: SessionParameters,
            useStealth: Boolean,
            stealthSni: String,
        ): DataPlaneClient =
            DataPlaneClient(params, crypto, useStealth, stealthSni, null) { errorMsg ->
                println("Data plane transport failed: $errorMsg")
                // Runs on every transport failure: it applies a connection-limit kick if the
                // message says so, then stops the client with or without kill-switch blocking and
                // sets status ERROR last.
                ConnectionLog.e("DP failure: $errorMsg")
                if (SessionControl.isConnectionLimitTransport(errorMsg)) {
                    VpnStateHolder.applyConnectionLimitKick()
                }
                // Uses the kill-switch setting, not whether blocking is active; when enabled,
                // blocking is marked active before stop turns it on.
                if (VpnStateHolder.killSwitchEnabled.value) {
                    ConnectionLog.w("[Kill Switch] Обрыв VPN! Интернет заблокирован для защиты от утечки IP.")
                    VpnStateHolder.setKillSwitchActive(true)
                    xClient.stop(killSwitchActive = true)
                } else {
                    xClient.stop()
                }
                VpnStateHolder.updateStatus(VpnStatus.ERROR)
            }

    }

    /**
     * Keeps only domains flagged as supporting TLS 1.3; any exception yields an empty pool instead
     * of failing start.
     */
    private suspend fun fetchCpSniPool(cpClient: ControlPlaneClient, token: String): List<String> =
        try {
            cpClient.getWhitelistedSni(token).filter { it.supportsTls13 }.map { it.domain }
        } catch (_: Exception) {
            emptyList()
        }
}
