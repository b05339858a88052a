/*
 * Chooses which app package names are excluded from the tunnel on each platform, with a fixed
 * Android default list.
 */
package world.invibe.ximera.shared.viewmodel

val ANDROID_DEFAULT_EXCLUDED_APPS: List<String> = listOf(
    "ru.sberbankmobile",
    "ru.tinkoff.activities",
    "ru.vtb24.mobilebanking",
    "ru.alfaBank",
    "ru.rosbank",
)

fun defaultExcludedApps(isAndroid: Boolean): List<String> =
    if (isAndroid) ANDROID_DEFAULT_EXCLUDED_APPS else emptyList()

fun excludedAppsForPlatform(saved: List<String>?, isAndroid: Boolean): List<String> {
    // A saved empty list is kept as it is; the defaults apply only when nothing was saved (null).
    if (isAndroid) return saved ?: ANDROID_DEFAULT_EXCLUDED_APPS
    // On other platforms the Android defaults are stripped from the saved list, and null gives an
    // empty list.
    return saved?.filterNot { it in ANDROID_DEFAULT_EXCLUDED_APPS } ?: emptyList()
}
