/*
 * Lists the launcher-visible apps other than this one through the Android PackageManager, and
 * loads a single app's icon by package name. Both paths need AndroidSettings.appContext to be set
 * first, and they return an empty list or null without it. Both turn icons into bytes through one
 * shared helper, which draws non-bitmap drawables onto a new bitmap before compressing it to PNG.
 */
package world.invibe.ximera

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import java.io.ByteArrayOutputStream
import world.invibe.ximera.shared.util.AndroidSettings

fun listInstalledApps(): List<InstalledApp> {
    val context = AndroidSettings.appContext ?: return emptyList()
    val pm = context.packageManager
    val selfPackage = context.packageName
    val mainIntent = Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
    }
    // Android 13 (TIRAMISU) added the ResolveInfoFlags overload, and older releases only offer the
    // int-flags form.
    val launchable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.queryIntentActivities(mainIntent, PackageManager.ResolveInfoFlags.of(0))
    } else {
        @Suppress("DEPRECATION")
        pm.queryIntentActivities(mainIntent, 0)
    }

    // One package can expose several launcher activities, so duplicates are dropped after mapping,
    // keeping the first one. The list is then sorted by lowercased label.
    return launchable.mapNotNull { resolveInfo ->
        val packageName = resolveInfo.activityInfo?.packageName ?: return@mapNotNull null
        if (packageName == selfPackage) return@mapNotNull null
        InstalledApp(
            packageName = packageName,
            label = runCatching {
                // If loading fails, returns null or gives a blank label, the package name is used
                // instead, so every entry has a non-blank label.
                resolveInfo.loadLabel(pm)?.toString()
            }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: packageName,
            iconBytes = runCatching {
                resolveInfo.loadIcon(pm).drawableToByteArray()
            }.getOrNull(),
        )
    }
        .distinctBy { it.packageName }
        .sortedBy { it.label.lowercase() }
}

private fun Drawable.drawableToByteArray(): ByteArray {
    // A drawable that reports no intrinsic size (zero or negative) is drawn at 96 by 96 pixels.
    val bitmap = when (this) {
        is BitmapDrawable -> bitmap
        else -> Bitmap.createBitmap(
            intrinsicWidth.takeIf { it > 0 } ?: 96,
            intrinsicHeight.takeIf { it > 0 } ?: 96,
            Bitmap.Config.ARGB_8888,
        ).also { out ->
            val canvas = Canvas(out)
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
        }
    }
    val baos = ByteArrayOutputStream()
    // PNG is lossless, so the quality value of 100 has no effect on the output.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
    return baos.toByteArray()
}

fun loadAppIconBytes(appId: String): ByteArray? {
    val context = AndroidSettings.appContext ?: return null
    val drawable = runCatching {
        context.packageManager.getApplicationIcon(appId.trim())
    }.getOrNull() ?: return null
    return drawable.drawableToByteArray()
}

/**
 * Only trims the input. A blank entry gives null, and anything else is returned as typed without
 * checking that such a package is installed.
 */
fun resolveManualExcludedApp(raw: String): String? {
    val packageName = raw.trim()
    if (packageName.isEmpty()) return null
    return packageName
}

fun pickExecutablePath(): String? = null
