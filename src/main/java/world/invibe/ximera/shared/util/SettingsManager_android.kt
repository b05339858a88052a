package world.invibe.ximera.shared.util

/**
 * Each call makes a new wrapper over the same "vpn_settings" file.
 */
actual fun getSettingsManager(): SettingsManager {
    return AndroidSettingsManager()
}
