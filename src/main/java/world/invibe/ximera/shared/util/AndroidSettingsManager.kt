/*
 * Keeps string and boolean settings in a private shared-preferences file opened from
 * AndroidSettings.appContext. With no preferences object, writes do nothing and reads return the
 * caller's default.
 */
package world.invibe.ximera.shared.util

import android.content.Context
import android.content.SharedPreferences

class AndroidSettingsManager : SettingsManager {
    /**
     * The lazy value is computed once, so an instance first used before appContext is set keeps a
     * null preferences object.
     */
    private val preferences: SharedPreferences? by lazy {
        AndroidSettings.appContext?.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE)
    }
    
    override fun setString(key: String, value: String) {
        preferences?.edit()?.putString(key, value)?.apply()
    }
    
    override fun getString(key: String, defaultValue: String): String {
        return preferences?.getString(key, defaultValue) ?: defaultValue
    }
    
    override fun setBoolean(key: String, value: Boolean) {
        preferences?.edit()?.putBoolean(key, value)?.apply()
    }
    
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return preferences?.getBoolean(key, defaultValue) ?: defaultValue
    }
}
