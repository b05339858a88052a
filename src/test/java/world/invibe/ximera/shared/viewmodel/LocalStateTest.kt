/*
 * Exercises VpnStateHolder's on-device state without any server: SNI domain normalisation, the
 * IPv6 preference rule, session traffic accounting into daily history, the connection-limit kick,
 * and the scan for apps that look for a VPN. Tests put back the settings they change, since
 * VpnStateHolder keeps them across tests. installApp writes a small APK file and registers it with
 * Robolectric's package manager, so scanVpnAwareAppsResult has real files to read.
 */
package world.invibe.ximera.shared.viewmodel

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import world.invibe.ximera.shared.protocol.SessionControl
import world.invibe.ximera.shared.util.AndroidSettings

/** Settings, traffic and the VPN-aware scan, as the app keeps them on the device. */
@RunWith(RobolectricTestRunner::class)
class LocalStateTest {
    /**
     * A getter, so each use fetches the current test's application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        AndroidSettings.setAppContext(app)
    }

    @Test
    fun routingSettingsAreNormalisedAndKept() {
        // Surrounding spaces are trimmed and the name lower-cased before it is stored.
        VpnStateHolder.addSniDomain("  Example.ORG ")
        assertTrue("example.org" in VpnStateHolder.sniDomains.value)
        VpnStateHolder.removeSniDomain("example.org")

        // IPv6 is refused while relay (the default) keeps the stealth tunnel on.
        VpnStateHolder.setPreferredIpType("ipv6")
        assertEquals("ipv4", VpnStateHolder.preferredIpType.value)
        // Auto is kept as given, unlike IPv6.
        VpnStateHolder.setPreferredIpType("auto")
        assertEquals("auto", VpnStateHolder.preferredIpType.value)
        // Puts the preference back to ipv4 for later tests.
        VpnStateHolder.setPreferredIpType("ipv4")
    }

    @Test
    fun sessionTrafficIsFlushedIntoTodayAndUsed() {
        // Starts from zero so the totals below come only from this test.
        VpnStateHolder.clearAccountTraffic()
        VpnStateHolder.addSessionTraffic(up = 100, down = 200)
        // Below the flush threshold nothing is visible yet.
        assertEquals(0L, VpnStateHolder.sessionBytesDown.value)
        VpnStateHolder.absorbSessionIntoUsed()
        // 100 up plus 200 down gives 300 used bytes, and the session counters return to zero.
        assertEquals(300L, VpnStateHolder.usedBytes.value)
        assertEquals(0L, VpnStateHolder.sessionBytesUp.value)
        // Seven days of history end with today, which holds the 300 bytes; the 30-day total is
        // also 300.
        val week = VpnStateHolder.trafficHistoryForDays(7)
        assertEquals(7, week.size)
        assertEquals(300L, week.last().bytes)
        assertEquals(300L, VpnStateHolder.trafficHistoryTotalForDays(30))
    }

    @Test
    fun connectionLimitKickSetsTheMessageAndCode() {
        VpnStateHolder.setLanguage("en")
        VpnStateHolder.applyConnectionLimitKick()
        // With the language fixed to English, the kick sets both the code and the message for the
        // false form.
        assertEquals("connection_limit", VpnStateHolder.sessionKickCode.value)
        assertEquals(SessionControl.userMessage(false), VpnStateHolder.disconnectReason.value)
        VpnStateHolder.clearDisconnectReason()
        VpnStateHolder.setLanguage("system")
    }

    @Test
    fun vpnAwareScanFindsAppsThatCheckForAVpn() {
        // Only the checker's dex entry contains the TRANSPORT_VPN text, so the scan must decide
        // from file contents.
        installApp("com.example.checker", "classes.dex", "if (TRANSPORT_VPN) block".toByteArray())
        installApp("com.example.plain", "classes.dex", "nothing to see".toByteArray())

        val result = scanVpnAwareAppsResult()
        VpnStateHolder.applyVpnAwareScan(result)

        assertEquals(setOf("com.example.checker"), VpnStateHolder.vpnAwareApps.value)
        // Apps found not to check are still cached, with vpnAware false.
        assertTrue(VpnStateHolder.vpnAwareScanCache()["com.example.plain"]?.vpnAware == false)
    }

    private fun installApp(packageName: String, entry: String, content: ByteArray) {
        val apk = File(app.cacheDir, "$packageName.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry(entry))
            zip.write(content)
            zip.closeEntry()
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            lastUpdateTime = 1L
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                // sourceDir points at the written APK, which is the file the scan opens.
                sourceDir = apk.absolutePath
            }
        })
        // A launcher activity makes the package appear among launchable apps.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        pm.addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                this.packageName = packageName
                name = "$packageName.Main"
            }
        })
    }
}
