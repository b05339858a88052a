/*
 * Drives VpnViewModel and the control-plane helpers against a ControlPlaneStub, checking sign-in
 * outcomes, the bootstrap fallback, learned endpoints, manifest signatures, bug and failure
 * reports, auto-connect and the connection test. VpnStateHolder and ControlPlaneClient are
 * process-wide, so setUp resets the token, status and working URL before each test, and tearDown
 * clears the settings tests switch on. The view model works asynchronously, so tests poll with
 * waitUntil, which also advances Robolectric's main looper clock.
 */
package world.invibe.ximera.shared.net

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import world.invibe.ximera.shared.Config
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.util.getSettingsManager
import world.invibe.ximera.shared.util.AndroidSettings
import world.invibe.ximera.shared.viewmodel.ConnectionFailureReporter
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus
import world.invibe.ximera.shared.viewmodel.VpnViewModel
import world.invibe.ximera.stubs.ControlPlaneStub

/**
 * Sign-in, login, a saved session, sign-out, bootstrap, reports and the connection test through
 * VpnViewModel against the control-plane stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ControlPlaneTest {
    private lateinit var cp: ControlPlaneStub

    @Before
    fun setUp() {
        AndroidSettings.setAppContext(ApplicationProvider.getApplicationContext())
        cp = ControlPlaneStub().start()
        System.setProperty(Config.CONTROL_PLANE_URLS_PROPERTY, cp.url)
        // Reset after the property is set, so the client reads the stub's URL rather than one kept
        // from an earlier test.
        ControlPlaneClient.resetWorkingUrl()
        VpnStateHolder.setToken("")
        VpnStateHolder.updateStatus(VpnStatus.DISCONNECTED)
    }

    @After
    fun tearDown() {
        cp.close()
        System.clearProperty(Config.BOOTSTRAP_URLS_PROPERTY)
        VpnStateHolder.setAutoSendCrashReports(false)
        VpnStateHolder.setAutoConnect(false)
        VpnStateHolder.setToken("")
    }

    /**
     * Fails through check with a message once the deadline passes, so a stuck condition ends the
     * test instead of hanging it.
     */
    private fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            // Advances the looper's clock too, so the view model's delays run.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            // The short sleep gives background threads time to progress between polls.
            Thread.sleep(20)
        }
    }

    @Test
    fun guestAndEmptyTokensAreRefused() {
        cp.addToken("tok-guest", guest = true)
        val vm = VpnViewModel()
        // A guest token is refused with its own message, and an empty one with Invalid token,
        // leaving the user signed out.
        vm.loginWithToken("tok-guest")
        waitUntil { vm.errorMessage.value != null }
        assertEquals("Guest tokens cannot authenticate", vm.errorMessage.value)
        vm.loginWithToken("")
        waitUntil { vm.errorMessage.value == "Invalid token" }
        assertFalse(vm.isLoggedIn.value)
    }

    @Test
    fun emailLoginSavesTheAccountTokenAndLoadsServers() {
        val token = cp.addAccount("user@example.test", "s3cret")
        val vm = VpnViewModel()
        // A wrong password must produce a Login failed message; only the second call signs in and
        // saves the account's token.
        vm.login("user@example.test", "wrong")
        waitUntil { vm.errorMessage.value != null }
        assertTrue(vm.errorMessage.value!!.startsWith("Login failed"))
        vm.login("user@example.test", "s3cret")
        waitUntil { vm.isLoggedIn.value && vm.availableServers.value.isNotEmpty() }
        assertEquals(token, VpnStateHolder.savedToken.value)
    }

    @Test
    fun deadControlPlaneIsReplacedFromSignedManifest() {
        cp.addToken("tok-1", usedBytes = 1_000, trafficLimit = 50_000)
        // Nothing listens on port 1, so login can succeed only through the bootstrap manifest,
        // which names the stub.
        System.setProperty(Config.CONTROL_PLANE_URLS_PROPERTY, "http://127.0.0.1:1")
        System.setProperty(Config.BOOTSTRAP_URLS_PROPERTY, cp.bootstrapUrl)
        val vm = VpnViewModel()
        vm.loginWithToken("tok-1")
        waitUntil { vm.isLoggedIn.value }
        assertTrue(cp.hits("/api/bootstrap") > 0)
        assertEquals(50_000L, VpnStateHolder.trafficLimit.value)
        // The control plane taken from the manifest becomes the first entry of the app's URL list.
        assertEquals(cp.url, world.invibe.ximera.controlPlaneUrls.first())
    }

    @Test
    fun learnedServerMappingOutlivesTheBakedSeed() {
        // Starts with no control-plane URLs and a seed mapping for dp-a.
        val directory = EndpointDirectory(getSettingsManager(), emptyList(), mapOf("dp-a" to "http://seed.test"))
        // The roster gives dp-a a learned control-plane URL that replaces the seed.
        directory.absorbFromControlPlane(emptyList(), listOf(ServerInfo("dp-a", 1, "A", controlPlaneUrl = "http://learned.test")))
        // A roster that leaves dp-a out keeps what was learned for it.
        directory.absorbFromControlPlane(emptyList(), listOf(ServerInfo("dp-b", 1, "B")))
        assertEquals("http://learned.test", directory.controlPlaneUrlFor("dp-a"))
    }

    @Test
    fun tamperedManifestIsRejected() {
        val raw = java.net.URL(cp.bootstrapUrl).readText()
        val manifest = BootstrapManifest.parseJson(raw)!!
        // The unmodified manifest verifies, so the rejection below comes from the changed URL list
        // alone.
        assertTrue(manifest.verify(Config.BOOTSTRAP_PUBLIC_KEY_HEX))
        val forged = manifest.copy(controlPlaneUrls = listOf("http://127.0.0.1:9"))
        // A signed field changed after signing must make absorb refuse the manifest.
        assertFalse(EndpointDirectory.shared.absorbSignedManifest(forged, Config.BOOTSTRAP_PUBLIC_KEY_HEX))
    }

    @Test
    fun bugReportCarriesTheChosenSessionLog() {
        // The marker's presence in the report proves the chosen log file was attached.
        ConnectionLog.beginSession()
        ConnectionLog.i("handshake marker 42")
        val file = ConnectionLog.currentSessionFileName!!
        val vm = VpnViewModel()
        vm.sendBugReport("No traffic", "me@example.test", file)
        waitUntil { cp.feedbackReports().isNotEmpty() }
        val report = cp.feedbackReports().single()
        assertTrue(report.logs.contains("handshake marker 42"))
        // The report's session id is the log file name passed to sendBugReport.
        assertEquals(file, report.sessionId)
    }

    @Test
    fun failureReportIsSentOnlyWhenEnabled() {
        // The reporter follows status changes; the sleeps give it time to subscribe and to see
        // each transition.
        ConnectionFailureReporter.start()
        Thread.sleep(300)
        ConnectionLog.i("before failure")
        VpnStateHolder.setAutoSendCrashReports(false)
        VpnStateHolder.updateStatus(VpnStatus.CONNECTING)
        Thread.sleep(200)
        VpnStateHolder.updateStatus(VpnStatus.ERROR)
        // 3.5 s leaves time for a report to reach the stub had one been sent, so the empty list
        // means none was.
        Thread.sleep(3_500)
        assertTrue(cp.feedbackReports().isEmpty())

        VpnStateHolder.setAutoSendCrashReports(true)
        VpnStateHolder.updateStatus(VpnStatus.CONNECTING)
        Thread.sleep(200)
        VpnStateHolder.updateStatus(VpnStatus.ERROR)
        waitUntil { cp.feedbackReports().isNotEmpty() }
        // Automatic reports carry the [auto-crash] prefix in their description.
        assertTrue(cp.feedbackReports().single().description.startsWith("[auto-crash]"))
        // Leaves the shared status at DISCONNECTED for later tests.
        VpnStateHolder.updateStatus(VpnStatus.DISCONNECTED)
    }

    @Test
    fun savedSessionAutoConnectsOnStartAndSignOutEndsIt() {
        cp.addToken("tok-saved")
        // With a saved token and auto-connect on, the view model is logged in as soon as it is
        // built and then emits a VPN trigger that starts with the token.
        VpnStateHolder.setToken("tok-saved")
        VpnStateHolder.setAutoConnect(true)
        val vm = VpnViewModel()
        assertTrue(vm.isLoggedIn.value)
        waitUntil { vm.vpnTrigger.value != null }
        assertTrue(vm.vpnTrigger.value!!.startsWith("tok-saved"))

        vm.logout()
        assertFalse(vm.isLoggedIn.value)
        // Sign-out also erases the saved token.
        assertEquals("", VpnStateHolder.savedToken.value)
    }

    @Test
    fun unreachableControlPlaneIsReported() {
        // No control plane runs at all, so none can be learned from another test either.
        cp.close()
        System.setProperty(Config.CONTROL_PLANE_URLS_PROPERTY, "http://127.0.0.1:1")
        val vm = VpnViewModel()
        vm.loginWithToken("tok-any")
        waitUntil { vm.errorMessage.value != null }
        assertEquals("Cannot reach control plane. Check your network connection.", vm.errorMessage.value)
        assertFalse(vm.isLoggedIn.value)
    }

    @Test
    fun connectionTestReportsTheAnswerAndTheRefusal() {
        val web = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Answers every request with 204 and no body, which the connection test reports as OK.
        web.createContext("/") { ex -> ex.sendResponseHeaders(204, -1); ex.close() }
        web.start()
        try {
            val vm = VpnViewModel()
            vm.runConnectionTest("http://127.0.0.1:${web.address.port}/")
            waitUntil { vm.testLogs.value.any { it.startsWith("OK: HTTP 204") } }
            // Port 1 refuses connections, so the log names ConnectException as the cause.
            vm.runConnectionTest("http://127.0.0.1:1/")
            waitUntil { vm.testLogs.value.any { it.startsWith("Cause: ConnectException") } }
        } finally {
            web.stop(0)
        }
    }
}
