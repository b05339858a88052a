/*
 * Reports the OS version, locale language, model name and a hardware identifier for the running
 * Android device.
 */
package world.invibe.ximera

import android.os.Build
import android.provider.Settings
import world.invibe.ximera.shared.util.AndroidSettings
import java.util.Locale

class AndroidPlatform : Platform {
    override val name = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})"
    override val language = Locale.getDefault().language
    override val kind = "android"
    override val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim().replace(Regex("\\s+"), " ")
    /**
     * Prefers a non-blank ANDROID_ID when a context is set; otherwise joins manufacturer, model
     * and serial, blanking a serial that reads "unknown".
     */
    override val hwid = AndroidSettings.appContext
        ?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
        .takeIf { !it.isNullOrBlank() }
        ?: "${Build.MANUFACTURER}_${Build.MODEL}_${Build.SERIAL.takeIf { it != "unknown" } ?: ""}"
}
