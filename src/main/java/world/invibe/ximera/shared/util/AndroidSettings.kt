/*
 * Holds the shared application Context that AndroidLogStorage reads when needed.
 */
package world.invibe.ximera.shared.util

import android.content.Context

object AndroidSettings {
    var appContext: Context? = null

    @JvmName("assignAppContext")
    fun setAppContext(context: Context) {
        appContext = context
    }
}
