/*
 * Each call to getSettingsManager or read of settingsManager constructs a new
 * AndroidSettingsManager.
 */
package world.invibe.ximera.shared.util

fun getSettingsManager(): SettingsManager {
    return AndroidSettingsManager()
}

@get:JvmName("settingsManager")
val settingsManager: SettingsManager get() = getSettingsManager()
