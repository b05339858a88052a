/*
 * Stores the push token and its platform in settings. Reads return an empty string until set has
 * been called.
 */
package world.invibe.ximera.shared.inbox

import world.invibe.ximera.shared.util.settingsManager

object PushTokenStore {
    private const val TOKEN_KEY = "push_token"
    private const val PLATFORM_KEY = "push_platform"

    fun set(
        token: String,
        platform: String,
    ) {
        // Both values are trimmed before they are saved.
        settingsManager.setString(TOKEN_KEY, token.trim())
        settingsManager.setString(PLATFORM_KEY, platform.trim())
    }

    fun current(): String = settingsManager.getString(TOKEN_KEY, "")

    fun platform(): String = settingsManager.getString(PLATFORM_KEY, "")
}
