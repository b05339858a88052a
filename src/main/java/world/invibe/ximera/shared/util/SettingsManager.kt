/*
 * Key-value settings interface for strings and booleans, with a caller-supplied default on every
 * read.
 */
package world.invibe.ximera.shared.util

interface SettingsManager {
    fun setString(key: String, value: String)
    fun getString(key: String, defaultValue: String): String
    fun setBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
}
