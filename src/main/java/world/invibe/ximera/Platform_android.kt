/*
 * Android bindings for the shared platform hooks: the Platform instance, the ordered control-plane
 * URL list, a version label read from the package manager, decoding of icon bytes into a Compose
 * painter, and the current time. Every property here is a getter, so each read computes its value
 * again.
 */
package world.invibe.ximera

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import world.invibe.ximera.shared.Config
import world.invibe.ximera.shared.net.EndpointDirectory
import world.invibe.ximera.shared.net.mergeControlPlaneUrls
import world.invibe.ximera.shared.util.AndroidSettings

fun getPlatform(): Platform = AndroidPlatform()

/** Learned endpoints first (catalog, bootstrap manifest), then the baked seeds and the deploy setting. */
val controlPlaneUrls: List<String> get() = mergeControlPlaneUrls(EndpointDirectory.shared.urls(), Config.CONTROL_PLANE_URLS)

val appVersionLabel: String get() {
    // Without a context, only a fixed dev label is returned.
    val ctx = AndroidSettings.appContext ?: return "dev · 2026-07-20-12"
    // From API 33 the PackageInfoFlags overload is required, and older releases use the int-flags
    // form.
    val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(0))
    } else {
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    }
    // longVersionCode exists from API 28, and earlier releases fall back to the int versionCode.
    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        pi.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        pi.versionCode
    }
    return "v${pi.versionName ?: "?"} ($versionCode) · 2026-07-20-12"
}

@Composable
fun rememberAppIcon(bytes: ByteArray?): Painter? = remember(bytes) {
    bytes?.let {
        try {
            val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size) ?: return@remember null
            BitmapPainter(bitmap.asImageBitmap())
        } catch (_: Exception) {
            null
        }
    }
}

fun getNowMillis(): Long = System.currentTimeMillis()

/**
 * Renames the JVM getter, which would otherwise be getNowMillis and clash with the function above;
 * platform below avoids the same clash with getPlatform.
 */
@get:JvmName("nowMillis")
val nowMillis: Long get() = getNowMillis()

@get:JvmName("platform")
val platform: Platform get() = getPlatform()
