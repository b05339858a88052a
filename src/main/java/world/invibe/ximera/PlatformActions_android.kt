/*
 * Android versions of the platform actions: opening the VPN and battery-optimization system
 * screens, broadcasting VPN status changes, a back-press hook, and fixed answers for desktop-only
 * features. Each action that needs a Context reads AndroidSettings.appContext and does nothing, or
 * reports true, while it is unset. System screens are started with FLAG_ACTIVITY_NEW_TASK because
 * the stored context is not an Activity.
 */
package world.invibe.ximera

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import world.invibe.ximera.shared.util.AndroidSettings

fun openVpnSystemSettings() {
    val ctx = AndroidSettings.appContext ?: return
    try {
        val intent = Intent(Settings.ACTION_VPN_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    } catch (e: Exception) {
        // If the VPN screen can't be started, this falls back to the general Settings screen, and
        // a failure there is swallowed too.
        runCatching {
            ctx.startActivity(Intent(Settings.ACTION_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
    }
}

fun isIgnoringBatteryOptimizations(): Boolean {
    // Without a context or PowerManager this reports true, so requestIgnoreBatteryOptimizations
    // then shows no prompt.
    val ctx = AndroidSettings.appContext ?: return true
    val pm = ctx.getSystemService(PowerManager::class.java) ?: return true
    return pm.isIgnoringBatteryOptimizations(ctx.packageName)
}

// No-op on Android.
fun setSystemProxy(enabled: Boolean, host: String = "", port: Int = 0) {}

// No-op on Android.
fun setKillSwitchBlocking(enabled: Boolean) {}

fun requestIgnoreBatteryOptimizations() {
    val ctx = AndroidSettings.appContext ?: return
    // An app that is already exempt gets no prompt.
    if (isIgnoringBatteryOptimizations()) return
    try {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The package: URI names this app as the one the system prompt asks about.
            data = Uri.parse("package:${ctx.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    } catch (e: Exception) {
        // If the direct prompt fails, open the battery-optimization list instead.
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
        }
    }
}

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}

/** Broadcasts a VPN status change to this app's own receivers. */
fun notifyVpnStatusChanged() {
    val ctx = AndroidSettings.appContext ?: return
    val intent = Intent(VpnServiceStarter.ACTION_STATUS_CHANGED).apply {
        // setPackage limits delivery to receivers in this package, such as VpnAppWidgetProvider,
        // which redraws on this action.
        setPackage(ctx.packageName)
    }
    ctx.sendBroadcast(intent)
}
/**
 * Android always gives fixed answers here: it is not Windows, it renders flag emoji, and it has no
 * Windows background service, so enabling one reports false.
 */
fun isAndroidPlatform(): Boolean = true
fun isWindowsDesktopPlatform(): Boolean = false
fun platformRendersFlagEmoji(): Boolean = true
fun isWindowsBackgroundServiceInstalled(): Boolean = false
fun setWindowsBackgroundServiceEnabled(enabled: Boolean): Boolean = false
