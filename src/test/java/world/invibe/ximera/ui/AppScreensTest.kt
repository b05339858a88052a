/*
 * Launches MainActivity under Compose testing and walks the screens a user would: sign-in, server
 * choice, settings switches and lists, per-app routing, diagnostics, the speed test, saved logs,
 * bug reports and the inbox. The stubs rule runs first (order 0), so the control-plane and
 * speed-test stubs, their URL properties and the empty token exist before the activity rule (order
 * 1) launches the app, and it closes both stubs after each test. Most tests begin with
 * signInToHome and then check both what the screen shows and the matching VpnStateHolder or stub
 * state. Nodes are found by test tag or visible text, and waits poll the semantics tree up to a
 * timeout.
 */
package world.invibe.ximera.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import world.invibe.ximera.MainActivity
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.util.AndroidSettings
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.stubs.ControlPlaneStub
import world.invibe.ximera.stubs.SpeedTestStub

/** The app's screens driven through MainActivity against the control-plane and speed-test stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1600dp")
class AppScreensTest {
    /**
     * Both stubs are built with the test instance and started only inside the rule below.
     */
    private val cp = ControlPlaneStub()
    private val speed = SpeedTestStub()

    /** Starts the stand-ins and signs out before the activity launches. */
    @get:Rule(order = 0)
    val stubs = TestRule { base, _ ->
        object : Statement() {
            // Runs before the activity launches because of the rule order, so the app reads these
            // properties and the empty token at startup.
            override fun evaluate() {
                AndroidSettings.setAppContext(ApplicationProvider.getApplicationContext())
                cp.start().addToken(TOKEN)
                speed.start()
                System.setProperty(world.invibe.ximera.shared.Config.CONTROL_PLANE_URLS_PROPERTY, cp.url)
                // The speed-test screen finds the stub through this property.
                System.setProperty("ximera.speedTestUrl", speed.url)
                VpnStateHolder.setToken("")
                // finally closes the stubs even when the test fails.
                try { base.evaluate() } finally { cp.close(); speed.close() }
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits until at least one node matches; rule.waitUntil throws after the timeout, 15 s by
     * default.
     */
    private fun waitFor(matcher: SemanticsMatcher, timeout: Long = 15_000) =
        rule.waitUntil(timeout) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String, timeout: Long = 15_000) = waitFor(hasText(text, substring = true), timeout)

    private fun signIn(token: String = TOKEN) {
        // Clearing first keeps a second sign-in from appending to the earlier token.
        rule.onNodeWithTag("token").performTextClearance()
        rule.onNodeWithTag("token").performTextInput(token)
        rule.onNodeWithText("Continue").performClick()
    }

    private fun signInToHome() {
        signIn()
        // Start appears only on the home screen, so it marks a finished sign-in.
        waitForText("Start")
    }

    private fun openSettings(row: String) {
        rule.onNodeWithText("Settings").performClick()
        // Scrolls because the row may lie below the visible part of the settings list.
        rule.onNodeWithText(row).performScrollTo().performClick()
    }

    @Test
    fun signInRefusesUnknownTokenThenAcceptsValidOne() {
        signIn("not-a-token")
        waitFor(hasTestTag("error") and hasText("Invalid token", substring = true))
        // After the refusal the home screen must not have appeared.
        rule.onNodeWithText("Start").assertDoesNotExist()
        signInToHome()
        assertEquals(TOKEN, VpnStateHolder.savedToken.value)
    }

    @Test
    fun serverPickedInSheetBecomesTheLocation() {
        // Two servers, so picking the second is a real change.
        cp.setServers(listOf(ServerInfo("127.0.0.1", 7001, "FI"), ServerInfo("127.0.0.2", 7002, "DE")))
        signInToHome()
        rule.onNodeWithText("Change").performClick()
        waitFor(hasTestTag("server_127.0.0.2"))
        rule.onNodeWithTag("server_127.0.0.2").performClick()
        // The chosen address is stored, then the location label shows the country name.
        rule.waitUntil(5_000) { VpnStateHolder.lastServerAddress.value == "127.0.0.2" }
        waitForText("Germany")
    }

    @Test
    fun fragmentationSwitchReachesStateHolder() {
        signInToHome()
        // Reads the current value so the test works whichever way the switch starts.
        val before = VpnStateHolder.useFragmentation.value
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithTag("switch_Use Fragmentation").performScrollTo().performClick()
        rule.waitUntil(5_000) { VpnStateHolder.useFragmentation.value != before }
        assertNotEquals(before, VpnStateHolder.useFragmentation.value)
    }

    @Test
    fun sniDomainAddedAndRemoved() {
        signInToHome()
        openSettings("SNI Domains")
        rule.onNodeWithTag("sni_input").performTextInput("cdn.test-sni.example")
        rule.onNodeWithText("Add").performClick()
        waitFor(hasTestTag("remove_cdn.test-sni.example"))
        assertTrue("cdn.test-sni.example" in VpnStateHolder.sniDomains.value)
        rule.onNodeWithTag("remove_cdn.test-sni.example").performClick()
        rule.waitUntil(5_000) { "cdn.test-sni.example" !in VpnStateHolder.sniDomains.value }
    }

    @Test
    fun excludedRouteAddedAndRemoved() {
        signInToHome()
        openSettings("Excluded Nodes / IP")
        // Waiting for the hint ensures the screen is shown before typing.
        waitForText("Example: 1.1.1.1 or 192.168.0.0/24")
        rule.onNodeWithTag("route_input").performTextInput("10.9.8.0/24")
        rule.onNodeWithText("Add").performClick()
        waitFor(hasTestTag("remove_10.9.8.0/24"))
        assertTrue("10.9.8.0/24" in VpnStateHolder.excludedRoutes.value)
        rule.onNodeWithTag("remove_10.9.8.0/24").performClick()
        rule.waitUntil(5_000) { "10.9.8.0/24" !in VpnStateHolder.excludedRoutes.value }
    }

    @Test
    fun installedAppSetToDirect() {
        // A launcher app registered before sign-in, so the Apps list includes it.
        val app = ResolveInfo().apply {
            nonLocalizedLabel = "Bank"
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.bank"
                name = "com.example.bank.Main"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.bank" }
            }
        }
        shadowOf(rule.activity.packageManager)
            .addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app)
        signInToHome()
        openSettings("Apps")
        // Apps start as Via VPN; one click switches this one to Direct and adds the package to
        // excludedApps.
        waitFor(hasTestTag("route_com.example.bank") and hasText("Via VPN"))
        rule.onNodeWithTag("route_com.example.bank").performClick()
        rule.waitUntil(5_000) { "com.example.bank" in VpnStateHolder.excludedApps.value }
        waitFor(hasTestTag("route_com.example.bank") and hasText("Direct"))
    }

    @Test
    fun diagnosticsListsThreeStepsAndAcceptsTheToken() {
        signInToHome()
        rule.onNodeWithText("Diagnostics").performClick()
        waitForText("Control Plane Reachability")
        waitForText("Server Authentication")
        waitForText("Data Plane TCP Reachability")
        // The authentication step passes with the valid token, shown by a check-mark descendant.
        waitFor(hasTestTag("diag_diag_auth") and hasAnyDescendant(hasText("✓")))
    }

    @Test
    fun speedTestAgainstStandInShowsDownloadUploadAndLatency() {
        signInToHome()
        rule.onNodeWithText("Speed Test").performClick()
        rule.onNodeWithTag("speed_start").performClick()
        // The test's pauses between pings are looper delays: let the main looper's clock run.
        rule.waitUntil(60_000) {
            // Advances the main looper on each poll so the speed test's delays elapse.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            // One upload marks the end of the run.
            speed.uploads.get() == 1L
        }
        for ((label, unit) in listOf("Download" to " Mbps", "Upload" to " Mbps", "Latency" to " ms")) {
            waitFor(hasTestTag("speed_results") and hasAnyDescendant(hasTestTag("value_$label") and hasText(unit, substring = true)))
        }
        // The stub served 10 000 000 bytes and received 5 000 000, matching one download and one
        // upload.
        assertEquals(10_000_000L, speed.bytesServed.get())
        assertEquals(5_000_000L, speed.bytesReceived.get())
    }

    @Test
    fun logScreenListsSavedSessionAndDeletesIt() {
        // Starts a named log session and writes a line the log screen must show.
        ConnectionLog.beginSession("uilogtst")
        ConnectionLog.i("hello from the log screen test")
        val file = ConnectionLog.currentSessionFileName!!
        signInToHome()
        rule.onNodeWithText("Open Log").performClick()
        waitFor(hasTestTag("session_$file"))
        rule.onNodeWithTag("session_$file").performClick()
        waitForText("hello from the log screen test")
        rule.onNodeWithTag("delete_session").performClick()
        // Deletion must remove both the stored session and its row on screen.
        rule.waitUntil(5_000) { ConnectionLog.savedSessions.value.none { it.fileName == file } }
        rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag("session_$file")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun bugReportSentShowsSuccess() {
        signInToHome()
        rule.onNodeWithText("Open Log").performClick()
        rule.onNodeWithText("Send to Developer").performClick()
        rule.onNodeWithTag("bug_problem").performTextInput("Pages time out after connecting")
        rule.onNodeWithText("Send Report").performScrollTo().performClick()
        waitForText("Report sent successfully!")
        // The stub must receive exactly one report, carrying the typed problem text.
        assertEquals("Pages time out after connecting", cp.feedbackReports().single().description)
    }

    @Test
    fun inboxItemMarkedRead() {
        // The message is added for the signed-in token, so the inbox loads it after sign-in.
        val id = cp.addInboxMessage(TOKEN, "Maintenance tonight", "Servers restart at 03:00")
        signInToHome()
        rule.onNodeWithTag("inbox").performClick()
        waitFor(hasTestTag("inbox_$id"))
        // Showing the item does not mark it read; only the click does.
        assertFalse(cp.isInboxRead(id))
        rule.onNodeWithTag("inbox_$id").performClick()
        rule.waitUntil(10_000) { cp.isInboxRead(id) }
    }

    private companion object {
        const val TOKEN = "tok-ui-valid"
    }
}
