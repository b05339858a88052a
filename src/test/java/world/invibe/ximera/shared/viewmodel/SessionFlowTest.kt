package world.invibe.ximera.shared.viewmodel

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
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.util.AndroidSettings
import world.invibe.ximera.stubs.ControlPlaneStub

/** A saved session at start, auto-connect, sign-out, an unreachable control plane and the connection test. */
@RunWith(RobolectricTestRunner::class)
class SessionFlowTest {
    private lateinit var cp: ControlPlaneStub

    @Before
    fun setUp() {
        AndroidSettings.setAppContext(ApplicationProvider.getApplicationContext())
        cp = ControlPlaneStub().start()
        System.setProperty(Config.CONTROL_PLANE_URLS_PROPERTY, cp.url)
        ControlPlaneClient.resetWorkingUrl()
        VpnStateHolder.updateStatus(VpnStatus.DISCONNECTED)
    }

    @After
    fun tearDown() {
        cp.close()
        VpnStateHolder.setAutoConnect(false)
        VpnStateHolder.setToken("")
    }

    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    @Test
    fun savedSessionAutoConnectsOnStartAndSignOutEndsIt() {
        cp.addToken("tok-saved")
        VpnStateHolder.setToken("tok-saved")
        VpnStateHolder.setAutoConnect(true)
        val vm = VpnViewModel()
        assertTrue(vm.isLoggedIn.value)
        waitUntil { vm.vpnTrigger.value != null }
        assertTrue(vm.vpnTrigger.value!!.startsWith("tok-saved"))

        vm.logout()
        assertFalse(vm.isLoggedIn.value)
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
        web.createContext("/") { ex -> ex.sendResponseHeaders(204, -1); ex.close() }
        web.start()
        try {
            val vm = VpnViewModel()
            vm.runConnectionTest("http://127.0.0.1:${web.address.port}/")
            waitUntil { vm.testLogs.value.any { it.startsWith("OK: HTTP 204") } }
            vm.runConnectionTest("http://127.0.0.1:1/")
            waitUntil { vm.testLogs.value.any { it.startsWith("Cause: ConnectException") } }
        } finally {
            web.stop(0)
        }
    }
}
